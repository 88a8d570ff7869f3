package com.solmetix.tello.helper;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;

/**
 * All instances share one SQS client. It is built on the first construction with that context's
 * Cognito credentials.
 */
public class AmazonSQSClientWrapper {

	/** SQS AKI **/
	private static AmazonSQS sqsClient = null;
	private String queueUrl = "https://sqs.us-east-1.amazonaws.com/YOUR_AWS_ACCOUNT_ID/";

	// app context
	public AmazonSQSClientWrapper(Context mcontext) {

		if (sqsClient == null) {

			// first the client and then get the AKI
			// generate an access and secret key combination needed to access
			// this sqs queue
			CognitoCachingCredentialsProvider cognitoProvider = new CognitoCachingCredentialsProvider(
					mcontext,
					Paremeters.cognitoCredentialAcountId, // AWS ACCOUNT
					Paremeters.cognitoPoolId, // IDENTITY POOL ID
					Paremeters.cognitoRoleArn, // UNAUTHENTICATED ROLE
					Paremeters.cognitoRoleArn, // NOT USED
					Regions.US_EAST_1); // REGION AMAZON

			/** sqs client **/
			sqsClient = new AmazonSQSClient(cognitoProvider);
		}
	}

	// Sqs method for adding a message to the queue
	public void addSQSMessage(String message, String queue) {

		try {
			// The queue URL is the fixed prefix plus the queue name. Send failures are only
			// printed, so the caller cannot tell whether the message went out.
			SendMessageRequest request = new SendMessageRequest(queueUrl + queue, message);		
			SendMessageResult result = sqsClient.sendMessage(request);
			Log.e("Sending", result.toString());
		} catch (Exception e) {
			e.printStackTrace();	
		}
	}
}
