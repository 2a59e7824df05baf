package jp.co.draratro.mc.musicpro.audio.cloud;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.DeleteEndpointRequest;
import com.amazonaws.services.sns.model.InvalidParameterException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.draratro.mc.musicpro.util.ThreadHelper;
import jp.co.draratro.mc.musicpro.util.LogUtils;

/**
 * SNS Endpoint Controller class.
 */
public class SnsEndpointController {
    /**
     * Every constructor assigns this; getEndpointArn returns null while it is null.
     */
    private AmazonSNSClient snsClient = null;

    /**
     * Constructor.
     *
     * @param awsCredentials AWSCredentials
     */
    public SnsEndpointController(AWSCredentials awsCredentials) {
        snsClient = createClientFromCredentials(awsCredentials);
        // The region is read once, here, so a later change of the session region does not move
        // this client.
        snsClient.setRegion(Region.getRegion(GoogleAuthManager.getSessionManager().getAwsRegion()));
    }

    /**
     * Constructor.
     *
     * @param credentialsProvider credentialsProvider.
     */
    public SnsEndpointController(CognitoCachingCredentialsProvider credentialsProvider) {
        snsClient = createClientFromProvider(credentialsProvider);
        snsClient.setRegion(Region.getRegion(GoogleAuthManager.getSessionManager().getAwsRegion()));
    }

    /**
     * Constructor.
     *
     * @param holder CredentialsHolder.
     */
    public SnsEndpointController(CognitoAuthManager.CredentialsHolder holder) {
        snsClient = createClientFromProvider(holder.getProvider());
        snsClient.setRegion(Region.getRegion(GoogleAuthManager.getSessionManager().getAwsRegion()));
    }

    /**
     * Creating a endpoint.
     *
     * @param token token for creating
     * @return endpoint arn
     */
    private String createEndpoint(String token) {
        return runCreateEndpoint(token, GoogleAuthManager.getSessionManager().getSnsApplicationArn());
    }

    /**
     * Run creating a endpoint.
     *
     * @param token token for creating
     * @param appArn the ARN of an SNS platform application
     * @return endpoint arn
     */
    private String runCreateEndpoint(String token, String appArn) {
        String[] arn = new String[1];

        // The one-element array carries the ARN out of the lambda, because captured locals must be
        // effectively final; arn[0] stays null when the request fails.
        ThreadHelper.startSyncThreadAndWait(() -> fillEndpointArn(arn, token, appArn),
                "AwsSnsController.createEndpointArn");
        return arn[0];
    }

    /**
     * Requesting the endpoint arn.
     *
     * @param token token for creating
     * @param appArn the ARN of an SNS platform application
     * @return endpoint arn
     */
    private String requestEndpointArn(String token, String appArn) {
        // Stays null unless the request succeeds or the error message names an existing endpoint.
        String endpointArn = null;
        try {
            LogUtils.debug("Creating platform endpoint with token " + token);
            CreatePlatformEndpointRequest platformEndpointRequest =
                    new CreatePlatformEndpointRequest().withPlatformApplicationArn(appArn).withToken(token);
            CreatePlatformEndpointResult result = snsClient.createPlatformEndpoint(platformEndpointRequest);
            endpointArn = result.getEndpointArn();
        } catch (InvalidParameterException e) {
            String message = e.getErrorMessage();
            LogUtils.error("createEndpoint Exception message: " + message);
            // An endpoint that already exists for the token is reported with its arn in the message.
            Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists with the same [Tt]oken.*");
            // matches() needs the whole message to match, hence the leading and trailing ".*";
            // group 1 runs up to the first space, e.g. "Endpoint arn:aws:sns:x already exists with
            // the same Token" gives "arn:aws:sns:x".
            Matcher m = p.matcher(message);
            if (m.matches()) {
                endpointArn = m.group(1);
            }
        } catch (Exception e) {
            // Any other failure is only logged, and the method returns null.
            LogUtils.error("createEndpoint Exception message: " + e.getMessage());
        }
        return endpointArn;
    }

    /**
     * Delete the endpoint.
     *
     * @param endpointArn the endpoint receiving the push notification
     */
    private void runDeleteEndpoint(String endpointArn) {
        ThreadHelper.startSyncThreadAndWait(() -> removeEndpoint(endpointArn),
                "AwsSnsController.deleteEndpointArn");
    }

    /**
     * Requesting the delete endpoint.
     *
     * @param endpointArn the endpoint receiving the push notification
     */
    private void requestDeleteEndpoint(String endpointArn) {
        try {
            final DeleteEndpointRequest deleteEndpointRequest = new DeleteEndpointRequest()
                    .withEndpointArn(endpointArn);
            // Only InvalidParameterException is caught here; any other exception leaves this
            // method.
            snsClient.deleteEndpoint(deleteEndpointRequest);
        } catch (final InvalidParameterException e) {
            LogUtils.error("deleteEndpoint Exception message: " + e.getErrorMessage());
        }
    }

    /**
     * Creating SNS client from credentials.
     *
     * @param credentials AWSCredentials
     * @return AmazonSNSClient.
     */
    private AmazonSNSClient createClientFromCredentials(AWSCredentials credentials) {
        return new AmazonSNSClient(credentials);
    }

    /**
     * Creating SNS client from provider.
     *
     * @param provider credentials provider
     * @return AmazonSNSClient.
     */
    private AmazonSNSClient createClientFromProvider(CognitoCachingCredentialsProvider provider) {
        return new AmazonSNSClient(provider);
    }

    /**
     * Getting the endpoint.
     *
     * @param endpointArn
     *            holder that receives the endpoint arn
     * @param token
     *            token for creating
     * @param appArn
     *            the ARN of an SNS platform application
     */
    private void fillEndpointArn(String[] endpointArn, String token, String appArn) {
        endpointArn[0] = requestEndpointArn(token, appArn);
    }

    /**
     * Removing the endpoint.
     *
     * @param endpointArn the endpoint receiving the push notification
     */
    private void removeEndpoint(String endpointArn) {
        requestDeleteEndpoint(endpointArn);
    }

    /**
     * Creates the endpoint for the token.
     * <p>
     * return null if the client is not available or the creation fails.
     */
    public String getEndpointArn(String userId, String registrationId, String endpointArn) {

        if (snsClient == null) {
            return null;
        }

        return createEndpoint(registrationId);
    }

    /**
     * Deletes the endpoint from sns.
     *
     * @param endpointArn the endpoint to delete
     */
    public void unregisterEndpoint(String endpointArn) {

        LogUtils.debug("unregisterEndpoint unsubscribe");

        // Runs through ThreadHelper like creation; an invalid-parameter failure is only logged and
        // is not reported to the caller.
        runDeleteEndpoint(endpointArn);
    }
}
