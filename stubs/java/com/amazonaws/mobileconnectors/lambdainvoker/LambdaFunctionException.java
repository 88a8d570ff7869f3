/*
 * Stand-in for the AWS Lambda invoker library (no registry serves it): the error a remote
 * function reports.
 */
package com.amazonaws.mobileconnectors.lambdainvoker;

import com.amazonaws.AmazonClientException;

public class LambdaFunctionException extends AmazonClientException {

    public LambdaFunctionException(String message) {
        super(message);
    }
}
