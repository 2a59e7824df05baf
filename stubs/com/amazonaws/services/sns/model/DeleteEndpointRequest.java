// Stand-in (aws-android-sdk-sns is not served): the request of AmazonSNSClient.deleteEndpoint.
package com.amazonaws.services.sns.model;

public class DeleteEndpointRequest {
    private String endpointArn;

    public DeleteEndpointRequest withEndpointArn(String arn) {
        endpointArn = arn;
        return this;
    }

    public String getEndpointArn() {
        return endpointArn;
    }
}
