package com.solmetix.tello.helper;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * All instances share one SNS client, built on the first construction with that context's Cognito
 * credentials. Device endpoints are made for GCM registration ids under the platform application
 * of Paremeters; a published string reaches a GCM device as its plain message.
 */
public class AmazonSNSClientWrapper {

	private static AmazonSNSClient snsClient = null;

	public AmazonSNSClientWrapper(Context mcontext) {

		if (snsClient == null) {
			CognitoCachingCredentialsProvider cognitoProvider = new CognitoCachingCredentialsProvider(
					mcontext,
					Paremeters.cognitoCredentialAcountId, // AWS ACCOUNT
					Paremeters.cognitoPoolId, // IDENTITY POOL ID
					Paremeters.cognitoRoleArn, // UNAUTHENTICATED ROLE
					Paremeters.cognitoRoleArn, // NOT USED
					Regions.US_EAST_1); // REGION AMAZON

			snsClient = new AmazonSNSClient(cognitoProvider);
			snsClient.setRegion(Region.getRegion(Regions.US_EAST_1));
		}
	}

	// Endpoint for this device's registration id; null when SNS refuses it.
	public String getARNFromRegID(String number, String regId) {
		try {
			return snsClient.createPlatformEndpoint(new CreatePlatformEndpointRequest()
					.withPlatformApplicationArn(Paremeters.snsPlatformApplicationArn)
					.withToken(regId)
					.withCustomUserData(number)).getEndpointArn();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Points the endpoint at a new registration id, or makes a new endpoint when it is gone.
	public String reRegisterWithSNS(String arn, String regId, String number) {
		if (arn == null || arn.length() == 0) {
			return getARNFromRegID(number, regId);
		}
		try {
			Map<String, String> attributes = snsClient.getEndpointAttributes(
					new GetEndpointAttributesRequest().withEndpointArn(arn)).getAttributes();
			if (!regId.equals(attributes.get("Token")) || !"true".equalsIgnoreCase(attributes.get("Enabled"))) {
				Map<String, String> update = new HashMap<String, String>();
				update.put("Token", regId);
				update.put("Enabled", "true");
				snsClient.setEndpointAttributes(new SetEndpointAttributesRequest()
						.withEndpointArn(arn).withAttributes(update));
			}
			return arn;
		} catch (NotFoundException e) {
			return getARNFromRegID(number, regId);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Topic ARN for the name (the same name gives the same topic); null on failure.
	public String createTopic(String name) {
		try {
			return snsClient.createTopic(name).getTopicArn();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String subscribeToTopic(String endpointArn, String topicArn) {
		try {
			return snsClient.subscribe(topicArn, "application", endpointArn).getSubscriptionArn();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Sends the string as the plain message to a topic ARN or a device endpoint ARN.
	public String publish(String targetArn, String message) {
		try {
			PublishRequest request = new PublishRequest().withMessage(message);
			if (targetArn.contains(":endpoint/")) {
				request.setTargetArn(targetArn);
			} else {
				request.setTopicArn(targetArn);
			}
			return snsClient.publish(request).getMessageId();
		} catch (Exception e) {
			Log.e("SNS publish", "" + e.getMessage());
			return null;
		}
	}
}
