// Stand-in for the SNS client (aws-android-sdk-sns is not served): push endpoints are kept in
// this process, one per device token; messages are delivered in-process (FcmMessagingService).
package com.amazonaws.services.sns;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.DeleteEndpointRequest;
import com.amazonaws.services.sns.model.InvalidParameterException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AmazonSNSClient {

    /** Endpoint ARN by device token, shared by every client of the process. */
    private static final Map<String, String> ENDPOINTS = new ConcurrentHashMap<>();

    private Region region;

    public AmazonSNSClient(AWSCredentials credentials) {
    }

    public AmazonSNSClient(AWSCredentialsProvider provider) {
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        String appArn = request.getPlatformApplicationArn();
        if (appArn == null || request.getToken() == null) {
            throw new InvalidParameterException("Invalid parameter: PlatformApplicationArn or Token");
        }
        String arn = ENDPOINTS.computeIfAbsent(request.getToken(),
                t -> appArn.replace(":app/", ":endpoint/") + "/" + UUID.randomUUID());
        return new CreatePlatformEndpointResult().withEndpointArn(arn);
    }

    public void deleteEndpoint(DeleteEndpointRequest request) {
        ENDPOINTS.values().remove(request.getEndpointArn());
    }
}
