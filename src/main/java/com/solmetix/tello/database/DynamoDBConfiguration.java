/*
 * Wraps the app's DynamoDB access for the user, user device and group tables. The constructor
 * builds one Cognito-backed client and object mapper and keeps them in static fields, so every
 * later instance reuses them. The methods then read, write and delete rows through either the
 * mapper or raw low-level requests. Each data method catches its own exceptions and signals
 * failure through a default return value (false, an empty object or list, "" or "offline") instead
 * of throwing. Errors are logged only when log4j was set up, which a shared flag records. The
 * contact lookup also fills a preferences file and downloads thumbnails from S3.
 */
package com.solmetix.tello.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.solmetix.tello.LogEncryption;
import com.solmetix.tello.helper.AmazonS3ClientWrapper;
import com.solmetix.tello.helper.BMContact;
import com.solmetix.tello.helper.Contact;
import com.solmetix.tello.helper.Paremeters;
import com.solmetix.tello.log4j.Log4jConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DynamoDBConfiguration {

	/**
	 * Set by each constructor call; it stays null if log4j setup fails, which is why every use is
	 * guarded by logCofigured.
	 */
	public static Logger log = null;

	/**
	 * Shared by all instances and built by the first constructor that succeeds; calls on a null
	 * mapper end in a caught exception or, for the update methods, a plain false.
	 */
	private static DynamoDBMapper mapper = null;
	private static AmazonDynamoDBClient client = null;

	/**
	 * Reflects whether the most recent constructor call configured the logger; catch blocks check
	 * it before touching log.
	 */
	public static boolean logCofigured = false;

	public Context context;

	/**
	 * Each call reconfigures the logger, but the client and mapper are created only while mapper
	 * is still null, so a failed setup is retried by the next instance.
	 */
	public DynamoDBConfiguration(Context context) {
		try {
			log = Log4jConfiguration.configureLog4j(DynamoDBConfiguration.class);
			logCofigured = true;
		} catch (Exception e) {
			logCofigured = false;
		}

		this.context = context;

		if (mapper == null) {
			try {
				// The same role ARN is passed for both the unauthenticated and authenticated
				// roles, and the provider caches credentials on the device.
				CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(context,
						Paremeters.cognitoCredentialAcountId, Paremeters.cognitoPoolId, Paremeters.cognitoRoleArn,
						Paremeters.cognitoRoleArn, Regions.US_EAST_1);

				client = new AmazonDynamoDBClient(credentialsProvider);
				client.setRegion(Region
						.getRegion(Regions.US_EAST_1));

				mapper = new DynamoDBMapper(client);
			} catch (Exception e) {
				e.printStackTrace();
				if (logCofigured) {
					LogEncryption.logChecker(e, logCofigured, log);
				}
			}
		}
	}

	/**
	 * Loads the user row by its number key, changes the login status and saves the whole item
	 * back. Returns false when the mapper was never built or any step throws, including a missing
	 * row, where load yields null and the setter fails.
	 */
	public boolean updateUserStatus(String number, String status) {
		boolean result = false;
		try {
			if (mapper != null) {
				user selectedUser = mapper.load(user.class, number);
				selectedUser.setLoginStatus(status);
				mapper.save(selectedUser);
				result = true;
			}
		} catch (AmazonServiceException ase) {
			ase.printStackTrace();

			if (logCofigured) {
				log.error(ase, ase);
			}
		} catch (Exception e) {
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}
		return result;
	}
	
	/**
	 * Same load-modify-save pattern as updateUserStatus, setting the thumbnail and profile image
	 * values in one save.
	 */
	public boolean updateUserThumbnailAndImageURL(String number, String profileImageURI, String thumbnailURL) {
		boolean result = false;
		try {
			if (mapper != null) {
				user selectedUser = mapper.load(user.class, number);
				selectedUser.setThumbnail(thumbnailURL);
				selectedUser.setProfileImage(profileImageURI);
				mapper.save(selectedUser);
				result = true;
			}
		} catch (AmazonServiceException ase) {
			ase.printStackTrace();

			if (logCofigured) {
				log.error(ase, ase);
			}
		} catch (Exception e) {
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}
		return result;
	}
	
	/**
	 * Load-modify-save of the user's name; false on a missing row or any failure.
	 */
	public boolean updateUserName(String number, String name) {
		boolean result = false;
		try {
			if (mapper != null) {
				user selectedUser = mapper.load(user.class, number);
				selectedUser.setName(name);
				mapper.save(selectedUser);
				result = true;
			}
		} catch (AmazonServiceException ase) {
			ase.printStackTrace();

			if (logCofigured) {
				log.error(ase, ase);
			}
		} catch (Exception e) {
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}
		return result;
	}
	
	/**
	 * Load-modify-save of the account status; here failures are neither printed nor logged, only
	 * reflected in the false result.
	 */
	public boolean updateUserAccountStatus(String number, String accountStatus) {
		boolean result = false;
		try {
			if (mapper != null) {
				user selectedUser = mapper.load(user.class, number);
				selectedUser.setAccountStatus(accountStatus);
				mapper.save(selectedUser);
				result = true;
			}
		} catch (AmazonServiceException ase) {
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Fetches only the login_status attribute of the user row. Returns "offline" when the row or
	 * attribute is missing, the value has no string, or the call fails; a missing row makes
	 * getItem() null and the resulting exception is caught.
	 */
	public String getUserStatus(String number) {
		String status = "";
		try {
			HashMap<String, AttributeValue> key = new HashMap<String, AttributeValue>();
			key.put("number", new AttributeValue().withS(number));

			GetItemRequest getItemRequest = new GetItemRequest("user", key);
			getItemRequest.withAttributesToGet("login_status");
			GetItemResult getItemResult = client.getItem(getItemRequest);

			if (getItemResult.getItem().containsKey("login_status")
					&& getItemResult.getItem().get("login_status").getS() != null) {
				status = getItemResult.getItem().get("login_status").getS();
				return status;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}
		return "offline";
	}
	
	/**
	 * Same projected read as getUserStatus for account_status, but the fallback is an empty
	 * string.
	 */
	public String getUserAccountStatus(String number) {
		String status = "";
		try {
			HashMap<String, AttributeValue> key = new HashMap<String, AttributeValue>();
			key.put("number", new AttributeValue().withS(number));

			GetItemRequest getItemRequest = new GetItemRequest("user", key);
			getItemRequest.withAttributesToGet("account_status");
			GetItemResult getItemResult = client.getItem(getItemRequest);

			if (getItemResult.getItem().containsKey("account_status")
					&& getItemResult.getItem().get("account_status").getS() != null) {
				status = getItemResult.getItem().get("account_status").getS();
				return status;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}
		return "";
	}

	/**
	 * Copies the user row into a new user; number and arn are required, while country code,
	 * thumbnail URL and profile image URI are copied only when present. With no matching row the
	 * empty user is returned; if a required attribute is missing the exception is caught and the
	 * partly filled object comes back.
	 */
	public user getUserByNumber(String number) {
		user checker = new user();
		try {
			AttributeValue n = new AttributeValue();
			n.setS(number);
			Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
			key.put("number", n);

			GetItemRequest getItemRequest = new GetItemRequest(
					"user", key);

			GetItemResult getItemResult = client.getItem(getItemRequest);
			if (getItemResult.getItem() != null) {
				checker.setNumber(getItemResult.getItem().get("number").getS());
				checker.setArn(getItemResult.getItem().get("arn").getS());
				
				if (getItemResult.getItem().containsKey("country_code")) {
					checker.setCountryCode(getItemResult.getItem().get("country_code").getS());
				}
				
				if (getItemResult.getItem().containsKey("thumbnailURL")) {
					checker.setThumbnail(getItemResult.getItem().get("thumbnailURL").getS());
				}
				
				if (getItemResult.getItem().containsKey("profile_image_uri")) {
					checker.setProfileImage(getItemResult.getItem().get("profile_image_uri").getS());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}
		return checker;
	}
	
	/**
	 * Deletes only when load finds the row, so an unknown number returns false without calling
	 * delete.
	 */
	public boolean deleteUserByNumber (String number) {
		boolean deleted = false;
		user checker = new user();
		try {
			checker = mapper.load(user.class, number);
			
			if (checker != null) {
				mapper.delete(checker); 
				deleted = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}
		
		return deleted;
	}

	/**
	 * Saves the whole object through the mapper, creating or replacing the row under its key;
	 * false on any exception, including a mapper that was never built.
	 */
	public boolean insertUser(user u) {
		boolean inserted = false;
		try {
			mapper.save(u);
			inserted = true;
		} catch (Exception e) {
			e.printStackTrace();
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}

		return inserted;
	}

	public boolean insertUserDevice(user_device_map u) {
		boolean inserted = false;
		try {
			mapper.save(u);
			inserted = true;
		} catch (Exception e) {
			e.printStackTrace();
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}

		return inserted;
	}
	
	/**
	 * Looks up the contacts in the user table in batches and returns a BMContact for each row
	 * found, carrying its arn, profile image URI and thumbnail bytes from S3. Each row's
	 * account_status is stored in the contact_stats preferences, keyed by number. Contacts with a
	 * null or empty number are skipped. On a service error, the list built so far is returned.
	 */
	public List<BMContact> getUsersByNumber(List<Contact> contacts, Context context) {
		List<BMContact> resultList = new ArrayList<BMContact>();
		SharedPreferences contactStats = context.getSharedPreferences(
				"contact_stats", Context.MODE_PRIVATE);
		// On SDK above 9 the preferences are reopened in multi-process mode so other processes see
		// the stored statuses.
		if (Build.VERSION.SDK_INT > 9) {
			contactStats = context.getSharedPreferences(
					"contact_stats", Context.MODE_MULTI_PROCESS);
		}

		SharedPreferences.Editor editor = contactStats.edit();
		
		try {
			// Contacts are split into windows with a step of 99. For 250 contacts, loopCount is
			// ceil(250 / 99) = 3 and the windows cover indexes 0 to 99, 99 to 198 and 198 to 249;
			// the last window always runs to the end of the list. An empty list gives 0 and no
			// request.
			double loopCount = Math.ceil(contacts.size() / 99f);
			int innerLoop = 0;

			for (int i = 1; i <= loopCount; i++) {
				Map<String, KeysAndAttributes> requestItems = new HashMap<String, KeysAndAttributes>();
				List<Map<String, AttributeValue>> tableKeys = new ArrayList<Map<String, AttributeValue>>();

				int condition;
				
				if (i == loopCount) {
					condition = contacts.size();
				} else {
					condition = innerLoop + 100;
				}

				for (int index = innerLoop; index < condition; index++) {
					Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
					
					// Duplicate numbers inside one window are added once, since the key maps
					// compare by content.
					if (contacts.get(index).getNumber() != null && !contacts.get(index).getNumber().equals("")) {
						key.put("number",
								new AttributeValue().withS(contacts.get(index).getNumber()));
						if (!tableKeys.contains(key)) {
							tableKeys.add(key);
						}
					}
				}
				
				innerLoop += 99;
				
				KeysAndAttributes userTableItems = new KeysAndAttributes();
				userTableItems.withKeys(tableKeys);
				userTableItems.withAttributesToGet("number", "arn", "profile_image_uri", "thumbnailURL", "account_status");

				requestItems.put("user", userTableItems);

				BatchGetItemRequest batchGetItemRequest = new BatchGetItemRequest();
				BatchGetItemResult result;

				// A batch get may leave keys unprocessed; the loop resends exactly those keys
				// until the response reports none left.
				do {
					System.out.println("Making the request.");
					batchGetItemRequest.withRequestItems(requestItems);
					Log.e("Start Time:", "" + getTime());
					result = client.batchGetItem(batchGetItemRequest);
					Log.e("End Time:", "" + getTime());

					// Print items for all tables.
					List<Map<String, AttributeValue>> table1Results = result
							.getResponses().get("user");
					if (table1Results != null) {
						System.out.println("Items in table user");
						
						for (Map<String, AttributeValue> item : table1Results) {
							if (item != null) {
								BMContact contact = new BMContact();
								// number and arn must be present; a row without them throws and
								// ends the whole lookup through the outer catch.
								contact.setNumber(item.get("number").getS());
								contact.setArn(item.get("arn").getS());
								
								if (item.containsKey("profile_image_uri")) {
									contact.setProfileImage(item.get("profile_image_uri").getS());
								} else {
									contact.setProfileImage(null);
								}
								
								if (item.containsKey("thumbnailURL")) {
									try {
										// A new S3 wrapper is made per thumbnail; any download or
										// read failure is caught here, so the contact is still
										// returned with its thumbnail unset.
										AmazonS3ClientWrapper wrapper = new AmazonS3ClientWrapper(
												context);
										InputStream inputStream = wrapper.getImageS3(item.get("thumbnailURL").getS());
										try {
											byte[] thumbnail = readBytes(inputStream);
											contact.setThumbnail(thumbnail);
										} finally {
											if (inputStream != null) {
												inputStream.close();
											}
										}
									} catch (Exception e3) {
										e3.printStackTrace();
										if (logCofigured) {
											LogEncryption.logChecker(e3,
													logCofigured, log);
										}
									}
								} else {
									contact.setThumbnail(null);
								}
								
								// Only rows carrying account_status update the preferences;
								// existing entries for other numbers are left as they are.
								if (item.containsKey("account_status")) {
									editor.putString(contact.getNumber(), item.get("account_status").getS());
								}
								
								if (!resultList.contains(contact)) {
									resultList.add(contact);
								}
							}
						}

						// Written synchronously once per response, after all its rows.
						editor.commit();
					}

					requestItems = result.getUnprocessedKeys();
				} while (result.getUnprocessedKeys().size() > 0);
			}
		} catch (AmazonServiceException ase) {
			ase.printStackTrace();
			if (logCofigured) {
				log.error(ase, ase);
			}
			System.err.println("Failed to retrieve items.");
		} catch (Exception e) {
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}

		return resultList;
	}
	
	/**
	 * Copies the stream into a byte array in 1024-byte reads until end of stream; the stream is
	 * left open for the caller to close.
	 */
	public byte[] readBytes(InputStream inputStream) throws IOException {
		  ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		  int bufferSize = 1024;
		  byte[] buffer = new byte[bufferSize];

		  int len = 0;
		  while ((len = inputStream.read(buffer)) != -1) {
		    byteBuffer.write(buffer, 0, len);
		  }
		  
		  return byteBuffer.toByteArray();
	}
	
	/**
	 * Wall-clock milliseconds, used to log when each batch request starts and ends.
	 */
	public long getTime() {
		return System.currentTimeMillis();
	}
	
	/**
	 * Builds batch write requests for the group table in windows of at most 25 items, the DynamoDB
	 * batch write limit. Each GroupMapper becomes a put request of its eight attributes. For 50
	 * groups, loopCount is ceil(50 / 24) = 3 and the windows cover indexes 0 to 24, 24 to 48 and
	 * 48 to 49. Failures are printed and logged, never returned.
	 */
	public void insertGroup(List<GroupMapper> groups) {
		try {
			double loopCount = Math.ceil(groups.size() / 24f);
			int innerLoop = 0;

			for (int i = 1; i <= loopCount; i++) {
				List<GroupMapper> temp = new ArrayList<GroupMapper>();
				Map<String, List<WriteRequest>> requestItems = new HashMap<String, List<WriteRequest>>();
				List<WriteRequest> tableKeys = new ArrayList<WriteRequest>();

				int condition;
				
				if (i == loopCount) {
					condition = groups.size();
				} else {
					condition = innerLoop + 25;
				}

				for (int index = innerLoop; index < condition; index++) {
					WriteRequest writeRequest = new WriteRequest();
					PutRequest p = new PutRequest();
					Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
					
					// Entries whose member number is empty are left out of both the request and
					// temp.
					if (!groups.get(index).getMember_number().equals("")) {
						key.put("group_name", new AttributeValue(groups.get(index).getGroup_name()));
						key.put("actual_name", new AttributeValue(groups.get(index).getActual_name()));
						key.put("creator_number", new AttributeValue(groups.get(index).getCreator_number()));
						key.put("group_arn", new AttributeValue(groups.get(index).getGroup_arn()));
						key.put("group_status", new AttributeValue(groups.get(index).getGroup_status()));
						key.put("member_number", new AttributeValue(groups.get(index).getMember_number()));
						key.put("member_status", new AttributeValue(groups.get(index).getMember_status()));
						key.put("subscription_arn", new AttributeValue(groups.get(index).getSubscription_arn()));

						p.setItem(key);
						writeRequest.setPutRequest(p);
						tableKeys.add(writeRequest);
						temp.add(groups.get(index));
					}
				}
				
				innerLoop += 24;

				System.out.println("Making the request.");
				requestItems.put("group", tableKeys);
				BatchWriteItemRequest batchWriteItemRequest = new BatchWriteItemRequest();
				batchWriteItemRequest.withRequestItems(requestItems);
			}
		} catch (Exception e) {
			System.err.println("Failed to retrieve items: ");
			e.printStackTrace(System.err);
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}
	}
	
	/**
	 * Reads only group_arn for the group name key and returns a GroupMapper holding just that
	 * value; the object comes back empty when the item or attribute is missing or the call fails.
	 */
	public GroupMapper getGroup(String toGroupName) {
		GroupMapper g = new GroupMapper();
		try {
			HashMap<String, AttributeValue> key = new HashMap<String, AttributeValue>();
			key.put("group_name", new AttributeValue().withS(toGroupName));

			GetItemRequest getItemRequest = new GetItemRequest("group", key);
			getItemRequest.withAttributesToGet("group_arn");
			GetItemResult getItemResult = client.getItem(getItemRequest);

			if (getItemResult.getItem().get("group_arn").getS() != null) {
				g.setGroup_arn(getItemResult.getItem().get("group_arn").getS());
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}

		return g;
	}
	
	/**
	 * Reads one member's row using the group name hash key and the member number range key. All
	 * eight attributes must be present; a missing one throws, is caught, and leaves the later
	 * fields unset. With no matching row an empty GroupMapper is returned.
	 */
	public GroupMapper getFullGroup(String toGroupName, String memberToDelete) {
		GroupMapper g = new GroupMapper();
		try {
			AttributeValue attributeValueGroup = new AttributeValue();
			attributeValueGroup.setS(toGroupName);
			
			AttributeValue attributeValueMember = new AttributeValue();
			attributeValueMember.setS(memberToDelete);
			
			Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
			key.put("group_name", attributeValueGroup);
			key.put("member_number", attributeValueMember);

			GetItemRequest getItemRequest = new GetItemRequest("group", key);
			GetItemResult getItemResult = client.getItem(getItemRequest);

			if (getItemResult.getItem() != null) {
				g.setGroup_name(getItemResult.getItem().get("group_name").getS());
				g.setActual_name(getItemResult.getItem().get("actual_name").getS());
				g.setCreator_number(getItemResult.getItem().get("creator_number").getS());
				g.setGroup_arn(getItemResult.getItem().get("group_arn").getS());
				g.setGroup_status(getItemResult.getItem().get("group_status").getS());
				g.setMember_number(getItemResult.getItem().get("member_number").getS());
				g.setMember_status(getItemResult.getItem().get("member_status").getS());
				g.setSubscription_arn(getItemResult.getItem().get("subscription_arn").getS());
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}

		return g;
	}
	
	/**
	 * Queries every row under the group name hash key with eventually consistent reads and
	 * collects member numbers, skipping nulls. Iterating the paginated result fetches further
	 * pages as needed; on failure, the members gathered so far are returned.
	 */
	public List<String> getGroupMembers(String topicName) {
		List<String> members = new ArrayList<String>();
		
		GroupMapper g = new GroupMapper();
		g.setGroup_name(topicName);

		try {
			DynamoDBQueryExpression<GroupMapper> queryExpression = new DynamoDBQueryExpression<GroupMapper>()
					.withHashKeyValues(g).withConsistentRead(false);

			PaginatedQueryList<GroupMapper> result = mapper.query(
					GroupMapper.class, queryExpression);

			for (GroupMapper temp : result) {
				if (temp.getMember_number() != null) {
					members.add(temp.getMember_number());
				}
			}

			return members;
		} catch (Exception e) {
			e.printStackTrace();
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}

		return members;
	}
	
	/**
	 * Deletes the one membership row identified by group name and member number; failures are only
	 * printed and logged.
	 */
	public void deleteMember(String groupName, String memberToDelete) {
		GroupMapper g = new GroupMapper();
		g.setGroup_name(groupName);
		g.setMember_number(memberToDelete);

		try {
			mapper.delete(g);
		} catch (Exception e) {
			e.printStackTrace();
			if (logCofigured) {
				LogEncryption.logChecker(e, logCofigured, log);
			}
		}
	}
	
	/**
	 * This method will check the connectivity of the device.
	 * 
	 * @param context
	 * @return boolean value as true or false based on connectivity.
	 */
	public static boolean CheckConnectivity(Context context) {
		// False when there is no active network, otherwise the active network's connected state.
		boolean netStatus = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo == null) {
			netStatus = false;
		} else {
			netStatus = networkInfo.isConnected();
		}

		return netStatus;
	}
}
