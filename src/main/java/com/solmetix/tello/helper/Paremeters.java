/*
 * Static settings for an AWS Cognito account, pool and role, and for SNS topic and
 * platform-application ARNs. The fields are public and not final, so any code can reassign them at
 * runtime.
 */
package com.solmetix.tello.helper;

public class Paremeters {
    public static String cognitoCredentialAcountId = "YOUR_AWS_ACCOUNT_ID";
    public static String cognitoPoolId = "YOUR_COGNITO_POOL_ID";
    public static String cognitoRoleArn = "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/Cognito_BetaMessengerUnauth_Role";
    public static String telloArn = "arn:aws:sns:us-east-1:YOUR_AWS_ACCOUNT_ID:Tello";
    public static String snsPlatformApplicationArn = "arn:aws:sns:us-east-1:YOUR_AWS_ACCOUNT_ID:app/GCM/Tello";
}
