package com.solmetix.tello.helper;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;
import com.amazonaws.regions.Regions;

/**
 * All instances share one LambdaInvokerFactory. Only the first constructor call builds it, and the
 * contexts passed later are not used. getInvokerObject builds a new proxy on each call and needs a
 * constructor to have run first, since factory starts as null.
 */
public class AmazonLambdaObject {

    public static LambdaInvokerFactory factory = null;

    /**
     * The credentials provider and the factory both use the us-east-1 region.
     */
    public AmazonLambdaObject(Context context) {

        if (factory == null) {

            // Create a credentials provider that is associated with the
            // identity pool that will be allowed to execute the lambda function.
            CognitoCachingCredentialsProvider cognitoProvider = new CognitoCachingCredentialsProvider(
                    context, Paremeters.cognitoCredentialAcountId, // AWS ACCOUNT
                    Paremeters.cognitoPoolId, // IDENTITY POOL ID
                    Paremeters.cognitoRoleArn, // UNAUTHENTICATED ROLE
                    Paremeters.cognitoRoleArn, // NOT USED
                    Regions.US_EAST_1); // AMAZON REGION

            // Create the LambdaInvokerFactory, to be used to instantiate the
            //single lambda proxy.
            factory = new LambdaInvokerFactory( context, Regions.US_EAST_1, cognitoProvider);
        }
    }


    //Getting access to the lambda proxy.
    public AmazonLambdaInterface getInvokerObject() {
        // Create the proxy, using the java interface that represents the Lambda function
        // that is being invoked.
        return factory.build(AmazonLambdaInterface.class);
    }

}
