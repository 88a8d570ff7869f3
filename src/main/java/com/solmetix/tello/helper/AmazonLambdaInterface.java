package com.solmetix.tello.helper;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunction;

// Java interface that represents the lambda functions.
public interface AmazonLambdaInterface {
    /*
     * Each lambda function takes in an object and
     * returns the result, marked with the proper annotation.
     */
    @LambdaFunction
    String StatusOnlineFunction(DataEntryInfo info);

    /**
     * Each method name is the name of the remote function that gets invoked, so renaming a method
     * changes which function is called.
     */
    @LambdaFunction
    String offlineStatusUpdate(StatusInfo info);

    @LambdaFunction
    String updateProfileImage(ProfileImageInfo info);

    @LambdaFunction
    String DynamoDBEntry(StatusInfo info);

}
