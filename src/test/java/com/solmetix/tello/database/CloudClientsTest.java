package com.solmetix.tello.database;

import android.content.Context;

import com.solmetix.tello.Cloud;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;
import com.solmetix.tello.helper.BMContact;
import com.solmetix.tello.helper.Contact;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's own AWS client code against the stand-ins of stubs/cloud. */
@RunWith(RobolectricTestRunner.class)
public class CloudClientsTest {

    @BeforeClass
    public static void cloud() throws Exception {
        Cloud.start();
    }

    private static user user(String number, String arn) {
        user u = new user();
        u.setNumber(number);
        u.setArn(arn);
        u.setCountryCode("IN");
        u.setAccountStatus("active");
        u.setLoginStatus("online");
        return u;
    }

    private static Contact contact(String number) {
        Contact c = new Contact();
        c.setNumber(number);
        return c;
    }

    @Test
    public void usersAreStoredAndLookedUpOneByOneAndInBatches() {
        Context context = RuntimeEnvironment.getApplication();
        DynamoDBConfiguration dynamo = new DynamoDBConfiguration(context);
        assertTrue(dynamo.insertUser(user("+919811111111", "arn:endpoint/one")));
        assertTrue(dynamo.insertUser(user("+919822222222", "arn:endpoint/two")));

        assertEquals("arn:endpoint/one", dynamo.getUserByNumber("+919811111111").getArn());
        assertEquals("online", dynamo.getUserStatus("+919811111111"));
        assertNull(dynamo.getUserByNumber("+919833333333").getNumber());

        List<BMContact> registered = dynamo.getUsersByNumber(Arrays.asList(
                contact("+919811111111"), contact("+919833333333"), contact("+919822222222")), context);
        assertEquals(2, registered.size());
        for (BMContact c : registered) {
            assertTrue(c.getArn().startsWith("arn:endpoint/"));
        }
    }

    @Test
    public void uploadedFileComesBackFromS3() throws Exception {
        byte[] data = new byte[70000];
        new Random(7).nextBytes(data);
        File file = File.createTempFile("upload", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();

        AmazonS3ClientWrapper s3 = new AmazonS3ClientWrapper(RuntimeEnvironment.getApplication());
        String url = s3.putObjectOnS3("images", "picture1", file.getPath());
        assertEquals("images/picture1.jpg", url);

        InputStream in = s3.getImageS3("images/picture1");
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            back.write(chunk, 0, n);
        }
        in.close();
        assertArrayEquals(data, back.toByteArray());
    }
}
