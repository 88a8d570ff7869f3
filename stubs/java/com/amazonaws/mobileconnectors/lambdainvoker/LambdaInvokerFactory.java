/*
 * Stand-in for the AWS Lambda invoker library (no registry serves it). build() returns a proxy
 * whose @LambdaFunction methods POST their argument as JSON to the Lambda service's Invoke API
 * (signed with the given credentials) and read the reply as JSON into the method's return type.
 */
package com.amazonaws.mobileconnectors.lambdainvoker;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.regions.Regions;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Map;

public class LambdaInvokerFactory {

    private final Regions region;
    private final AWSCredentialsProvider provider;
    private final Gson gson = new Gson();

    /**
     * The context is ignored here, unlike the library's factory, which uses it to build the client
     * context sent with each call.
     */
    public LambdaInvokerFactory(Context context, Regions region, AWSCredentialsProvider provider) {
        this.region = region;
        this.provider = provider;
    }

    @SuppressWarnings("unchecked")
    public <T> T build(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getAnnotation(LambdaFunction.class) == null) {
                    return method.invoke(this, args);
                }
                String reply = invokeFunction(method.getName(), gson.toJson(args == null ? null : args[0]));
                return method.getReturnType() == void.class ? null : gson.fromJson(reply, method.getGenericReturnType());
            }
        });
    }

    private String invokeFunction(String name, String json) {
        try {
            byte[] body = json.getBytes("UTF-8");
            String host = "lambda." + region.getName() + ".amazonaws.com";
            DefaultRequest<Void> request = new DefaultRequest<Void>("AWSLambda");
            request.setEndpoint(URI.create("https://" + host));
            request.setResourcePath("/2015-03-31/functions/" + name + "/invocations");
            request.setHttpMethod(HttpMethodName.POST);
            request.addHeader("Host", host);
            request.addHeader("Content-Type", "application/json");
            request.setContent(new ByteArrayInputStream(body));
            AWS4Signer signer = new AWS4Signer();
            signer.setServiceName("lambda");
            signer.setRegionName(region.getName());
            signer.sign(request, provider.getCredentials());

            HttpURLConnection connection = (HttpURLConnection) new URL("https://" + host + request.getResourcePath()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int code = connection.getResponseCode();
            String reply = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (code >= 400 || connection.getHeaderField("X-Amz-Function-Error") != null) {
                throw new LambdaFunctionException(reply);
            }
            return reply;
        } catch (AmazonClientException e) {
            throw e;
        } catch (Exception e) {
            throw new AmazonClientException("Lambda " + name + " failed: " + e.getMessage(), e);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        if (in != null) {
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
            in.close();
        }
        return buffer.toString("UTF-8");
    }
}
