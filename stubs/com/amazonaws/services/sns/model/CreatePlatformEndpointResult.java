// Stand-in (aws-android-sdk-sns is not served): the result of AmazonSNSClient.createPlatformEndpoint.
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointResult {
    private String endpointArn;

    public CreatePlatformEndpointResult withEndpointArn(String arn) {
        endpointArn = arn;
        return this;
    }

    public String getEndpointArn() {
        return endpointArn;
    }
}
