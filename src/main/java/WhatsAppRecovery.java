/*
 * Exports WhatsApp data from an unencrypted iPhone backup folder into CSV, vCard, HTML and media
 * files under an output folder, reporting progress through a RecoveryListener. run checks
 * Manifest.plist and Info.plist, then reads the contacts database to write a CSV and fill
 * contactNames, writes one vCard per contact, copies media, and renders one HTML page per
 * one-to-one chat and per group. The steps share mutable fields: dbConnection, statement and
 * resultSet are reused by each query, recoverMedia switches mediaDomain before the status and
 * group photo lookups read it, and buildMediaPath sets mediaPathParts for the path builders that
 * follow it. Conversation pages copy media from the exported Media folder and look up names in
 * contactNames, so the order of calls in run is needed. When limited is true each loop handles at
 * most its first row.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Runs as a Runnable, so the whole export can be started off the caller's thread; fields such as
 * remoteJids, mediaCount and success keep their values after run ends.
 */
public final class WhatsAppRecovery implements Runnable {
	
	
	/* SQLite connections and resultset */
	private Connection dbConnection = null;
	/**
	 * Shared cursor that each query step overwrites, so a step must finish reading it before it
	 * calls another step that queries into it.
	 */
	private ResultSet resultSet = null;
	/**
	 * Kept apart from resultSet because recoverStatus runs inside the message loop of
	 * recoverConversations while resultSet still holds that chat's message rows.
	 */
	private ResultSet statusResults = null;
	/**
	 * Holds the group list while resultSet is reused for each group's messages, so the outer group
	 * loop keeps its position.
	 */
	private ResultSet groupResults = null;
	private HashMap<String, String> contactNames = new HashMap<String, String>();
	private Statement statement = null;
	
	/* Path to iPhone backup files, output location */
	private String backupPath = null;
	private String outputPath = null;
	
	/**
	 * Source of the latest media or thumbnail copy; recoverMedia, recoverStatus and
	 * recoverGroupPhoto each overwrite it.
	 */
	private File backupMediaFile;
	private File exportMediaFile;
	
	/* Backup file details */
	private String mediaDomain = "MediaDomain-Media";
	
	/**
	 * When true every loop stops using rows after its first one, giving a one-item sample of each
	 * export.
	 */
	private boolean limited = true;
	/**
	 * Set by isIphone to iPod or iPad and passed to onUnsupportedDevice; it stays empty when
	 * Info.plist is missing.
	 */
	private String deviceType = "";
	
	private RecoveryListener listener;
	/**
	 * Reset to true at the start of each run and cleared by any step whose outer try catches an
	 * exception; reported through onComplete.
	 */
	private boolean success = true;
	
	/* Date format */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss a zzz");
	
	/**
	 * Path segments of the latest media_name split by buildMediaPath; buildConversationMediaPath
	 * and the inline image tag read its last element, so they must follow a buildMediaPath call.
	 */
	private String[] mediaPathParts;
	
	/**
	 * Filled by recoverStatus with HTML-escaped text, which is why the conversation header inserts
	 * it without escaping again.
	 */
	private String statusText = "";
	private String statusPhoto = "";
	private boolean hasStatus = false;
	
	/**
	 * Counts media files actually copied during the run; targets that already exist in the export
	 * are skipped and not counted.
	 */
	private int mediaCount = 0;
	
	/**
	 * Remote ids of one-to-one chats, filled on the first recoverConversations call that finds the
	 * list empty and reused afterwards.
	 */
	private ArrayList<String> remoteJids = new ArrayList<String>();
	
	/**
	 * Steps run in a fixed order: contacts CSV (fills contactNames), vCards, media (exports files
	 * and switches mediaDomain), one-to-one chats, then groups. Each step catches its own
	 * failures, so a failed step clears success while the later steps still run.
	 */
	@Override
	public void run() {
		/* WhatsApp messages/media is only extracted if the backup is not encrypted and is an iPhone */
		if(isEncrypted()){
			// A missing or unreadable manifest counts as encrypted, so nothing is exported and the
			// progress bar is never started.
			listener.onEncrypted();
		}else{
			if(isIphone()){
				success = true;
				
				/* Start the progress bar */
				listener.setBusy(true);
				
				/* Update Status */
				listener.setStatus("Recovering WhatsApp Contacts...");
				
				try {
					// The contacts database sits in the backup folder under this fixed file name;
					// the same name is used by recoverContactVCards and recoverStatus.
					File file = new File(backupPath + PathSeparators.fileSeparator + "171b11a9861861624f4681d61751ca7d6c7a2bf7");
					if(file.exists()){
						Connection database = openDatabase(backupPath + PathSeparators.fileSeparator + "171b11a9861861624f4681d61751ca7d6c7a2bf7");
						
						if(dbConnection != null){
							statement = database.createStatement();
							// Rows come from joining each contact to its phones, so a contact with
							// two numbers yields two rows; results are ordered by full name.
							resultSet = statement.executeQuery("SELECT DISTINCT cont.Z_PK AS Key, cont.ZFULLNAME AS Name, cont.ZINDEXNAME, phone.ZPHONE AS Contacts, ZWHATSAPPID FROM ZWACONTACT cont INNER JOIN ZWAPHONE phone ON phone.ZCONTACT = cont.Z_PK ORDER BY cont.ZFULLNAME ASC");
							
							int count = 0;
							
							File contactFolder = new File(outputPath + PathSeparators.fileSeparator + "WhatsApp-Contacts");
							if(!contactFolder.exists()){
								contactFolder.mkdirs();
							}
							
							// FileWriter without a charset uses the platform default encoding and
							// overwrites any CSV left from an earlier run.
							FileWriter writer = new FileWriter(outputPath + PathSeparators.fileSeparator + "WhatsApp-Contacts" + PathSeparators.fileSeparator +"WhatsApp-Contacts.csv");
							writer.append("Name");
							writer.append(",");
							writer.append("Contact Number");
							writer.append(PathSeparators.lineSeparator);
							
							while(resultSet.next()){
								// In limited mode only the first row is used; the remaining rows
								// are still read but skipped by continue.
								if(limited){
									if(count > 0){
										continue;
									}
								}
								
								count++;
								
								/* Fill the WhatsApp contacts hashmap */
								contactNames.put(resultSet.getString("ZWHATSAPPID") + "@s.whatsapp.net", resultSet.getString("ZINDEXNAME"));
								
								/* Write to File the WhatsApp Contacts */
								writer.append(resultSet.getString("Name") == null ? "" : StringEscapeUtils.escapeCsv(resultSet.getString("Name")));
								// escapeCsv wraps a field holding a comma, quote or line break in
								// quotes, e.g. Smith, Ann becomes "Smith, Ann"; null columns are
								// written as empty fields.
								writer.append(",");
								writer.append(resultSet.getString("Contacts") == null ? "" : StringEscapeUtils.escapeCsv(resultSet.getString("Contacts")));
								writer.append(PathSeparators.lineSeparator);
							}
							writer.flush();
							writer.close();
							database.close();
						}else{
							ErrorLog.log("Database corrupted or encrypted. Could not recover contacts information.");
						}
					}else{
						ErrorLog.log("Database corrupted. Could not locate contacts.");
					}
				} catch (Exception e) {
					// Any exception here clears success, and run continues with the vCard and
					// later steps.
					success = false;
					ErrorLog.log("Database corrupted or encrypted. Could not recover contacts information.");
				}
				
				/* Recover Contact cards */
				recoverContactVCards(backupPath);
				
				/* Update Status */
				listener.setStatus("Recovering Media Items...");
				
				/* Recover all Photos */
				recoverMedia(backupPath);
				
				/* Update Status */
				listener.setStatus("Recovering WhatsApp Conversations...");
				
				/* Recover WhatsApp Messages */
				recoverConversations(backupPath);
				
				/* Recover Group Conversations */
                listener.setStatus("Recovering Group Conversations...");
                // Groups run last, after recoverMedia has exported the files their pages copy and
                // after mediaDomain has been switched for the group thumbnails.
                recoverGroupConversations(backupPath);
                
				/* Stop the progress bar */
				listener.setBusy(false);
				
				/* Call the Complete listener */
				listener.onComplete(outputPath, limited, success);
			}else{
				listener.onUnsupportedDevice(deviceType);
			}
		}
	}
	
	/**
	 * Reads IsEncrypted from Manifest.plist; only a value whose text equals false in any letter
	 * case counts as unencrypted. A missing file, a parse error or a missing key (toString on null
	 * throws) all fall into the catch and return true.
	 */
	private boolean isEncrypted(){
		String encryption = "Unencrypted";
		
		File manifest = new File(backupPath + PathSeparators.fileSeparator + "Manifest.plist");
		try {
			NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(manifest);
			encryption = rootDict.objectForKey("IsEncrypted").toString().equalsIgnoreCase("false")? "Unencrypted" : "Encrypted";
		} catch (Exception e) {
			encryption = "Encrypted";
		}
		
		if(encryption.equalsIgnoreCase("Encrypted")){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns false with deviceType set when Product Type starts with iPod or iPad, and false with
	 * deviceType left empty when Info.plist is missing. Any other product type returns true, and
	 * so does a plist that cannot be parsed, which is only logged.
	 */
	private boolean isIphone(){
		File infoPlist = new File(backupPath + PathSeparators.fileSeparator + "Info.plist");
		if(infoPlist.exists()){
			try {
				NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(infoPlist);
				String productType = rootDict.objectForKey("Product Type").toString();
				
				/* Only iPhone's should reach this step */
				if(productType.startsWith("iPod")){
            		deviceType = "iPod";
            		return false;
            	}else if(productType.startsWith("iPad")){
            		deviceType = "iPad";
            		return false;
            	}else{
            		return true;
            	}
			} catch (Exception e) {
				ErrorLog.log("iPhone's backup is incomplete or corrupted.");
				return true;
			}
		}else{
			return false;
		}
	}
	
	/**
	 * Constructor
	 * @param backupPath path to the iPhone backup files
	 * @param outputPath output location
	 */
	protected WhatsAppRecovery(String backupPath, String outputPath, boolean limited, RecoveryListener listener) {
		// run calls listener on every path, so it must be non-null; limited switches every loop to
		// its first row.
		this.backupPath = backupPath;
		this.outputPath = outputPath;
		this.limited = limited;
		this.listener = listener;
	}
	
	/**
	 * Method to recover all WhatsApp Conversations
	 */
	private void recoverConversations(String path){
		// Collects the remote ids once, then for each id queries its messages in date order and
		// renders one HTML page; each page is truncated by its header write and then appended to
		// for each message and for the footer.
		try {
			/* If remote jids is null or size of 0, fill them intemediately */
			if(remoteJids == null || remoteJids.size() <= 0){
				try {
					remoteJids.clear();
					File file = new File(path + PathSeparators.fileSeparator + "1b6b187a1b60b9ae8b720c79e2c67f472bab09c0");
					if(file.exists()){
						Connection database = openDatabase(path + PathSeparators.fileSeparator + "1b6b187a1b60b9ae8b720c79e2c67f472bab09c0");
						
						if(dbConnection != null){
							statement = database.createStatement();
							// The remote id is the recipient for sent messages and the sender for
							// received ones; chat sessions listed in ZWAGROUPINFO are excluded,
							// which leaves the one-to-one chats.
							resultSet = statement.executeQuery("SELECT DISTINCT (CASE WHEN m.ZISFROMME=1 THEN m.ZTOJID ELSE m.ZFROMJID END) as remote_jid FROM ZWAMESSAGE AS m WHERE m.ZCHATSESSION NOT IN (SELECT DISTINCT ZCHATSESSION FROM ZWAGROUPINFO)");
							
							int count = 0;
							
							/* Repeat for each conversation */
							while(resultSet.next()){
								if(limited){
									if(count > 0){
										break;
									}
								}
								
								count++;
								
								remoteJids.add(resultSet.getString("remote_jid"));
							}
							database.close();
						}
					}
				} catch (Exception e) {}
				
				/* If still zero, then exit */
				if(remoteJids == null || remoteJids.size() <= 0){
					return;
				}
			}
			
			String pageFileName = "";
			String timestamp = "";
			// Set to 1 when message_data holds generated HTML, so the write skips escaping it;
			// reset to 0 after each written message.
			int mediaDisplayed = 0;
			// Shared by the outer and inner loops: in limited mode the first counted message both
			// skips the rest of that chat and stops the loop before the next contact.
			int count = 0;
			
			/* Repeat for each Phone Number */
			for(String remoteJid: remoteJids){
				if(limited){
					if(count > 0){
						break;
					}
				}
				
				// The chat database is reopened for each contact and closed once that contact's
				// page is finished.
				File chatDb = new File(path + PathSeparators.fileSeparator + "1b6b187a1b60b9ae8b720c79e2c67f472bab09c0");
				if(chatDb.exists()){
					Connection connection = openDatabase(path + PathSeparators.fileSeparator + "1b6b187a1b60b9ae8b720c79e2c67f472bab09c0");
					
					if(dbConnection != null){
						/* Try to get the name of the contact from the contact vCard database */
						try {
							if(contactNames != null && contactNames.get(remoteJid) != null){
								pageFileName = contactNames.get(remoteJid).replaceAll("[\\\\/:*?\"<>|]", "-") + "-" + remoteJid.replaceAll("@s.whatsapp.net", "") + ".html";
							}else{
								pageFileName = "No Name-" + remoteJid.replaceAll("@s.whatsapp.net", "") + ".html";
							}
						} catch (Exception e) {}
						
						/* Output HTML file */
						File outputFile = new File(outputPath + PathSeparators.fileSeparator + "WhatsApp-Conversations" + PathSeparators.fileSeparator + pageFileName);
						
						// Compares the same remote_jid expression as the fill query to the
						// parameter, joining the media item and group member; ORDER BY timestamp
						// puts the page in message order.
						PreparedStatement messageQuery = connection.prepareStatement("SELECT DISTINCT (CASE WHEN m.ZISFROMME=1 THEN m.ZTOJID ELSE m.ZFROMJID END) as remote_jid, m.ZISFROMME as from_me, m.ZSTANZAID as key_id, (CASE WHEN m.ZTEXT IS NULL THEN '' ELSE m.ZTEXT END) as data, m.ZMESSAGEDATE as timestamp, mi.ZMEDIALOCALPATH as media_name, mi.ZMEDIAURL as media_url, m.ZMESSAGETYPE as messagetype, mi.ZVCARDSTRING as vcard, mi.ZVCARDNAME as vcardname, mi.ZTHUMBNAILLOCALPATH as thumb_image, gm.ZMEMBERJID as remote_resource FROM ZWAMESSAGE AS m LEFT JOIN ZWAMEDIAITEM AS mi ON m.ZMEDIAITEM = mi.Z_PK LEFT JOIN ZWAGROUPMEMBER AS gm ON m.ZGROUPMEMBER = gm.Z_PK WHERE m.ZCHATSESSION NOT IN (SELECT DISTINCT ZCHATSESSION FROM ZWAGROUPINFO) AND remote_jid = ? ORDER BY timestamp");
						messageQuery.setString(1, remoteJid);
						resultSet = messageQuery.executeQuery();
						
						/* Whether the HTML header has been written */
						boolean headerWritten = false;
						
						/* Repeat for each message */
						while(resultSet.next()){
							/* Insert the HTML header tags and CSS styles */
							if(!headerWritten){
								// The header is written only when a first row exists, so a chat
								// without messages produces no file; writeStyleSheet creates the
								// folder and its style.css first.
								writeStyleSheet(false, "WhatsApp-Conversations");
								headerWritten = true;
								// append false truncates any page of the same name before the
								// header goes in; every later write appends.
								FileUtils.writeStringToFile(outputFile, "<html><head><title>WhatsApp conversations recovery by ChatVault</title><link type='text/css' rel='stylesheet' href='style.css'/></head><body><div style='width: 100%; font-family: Arial; font-size: 14px;'><div style='width:900px; margin:0 auto;'>", "UTF-8", false);
								
								/* Recover Status, if any */
								hasStatus = recoverStatus(path, remoteJid);
								// recoverStatus reads into statusResults, so resultSet stays on
								// the current message row.
								if(hasStatus){
									// Shows the status picture that recoverStatus copied as
									// Media/<number>.jpg beside the name; the heading reads Name
									// (number) when contactNames has the id, otherwise just the
									// number.
									FileUtils.writeStringToFile(outputFile, "<div style='text-align: center; font-size: 16px;'><a href='http://www.chatvault.example/iphone' target='_blank'>www.chatvault.example/iphone</a></div><div style='background-color: #E6E6E6; text-align: right; vertical-align: top; height: 96px; border-radius: 10px;'><div style='float:left;'><img src = 'Media" + PathSeparators.fileSeparator + remoteJid.replaceAll("@s.whatsapp.net", ".jpg") + "' /></div>" + "<div style='margin: 10px;'><h2>" + StringEscapeUtils.escapeHtml4(contactNames == null ? remoteJid.replaceAll("@s.whatsapp.net", "") : contactNames.get(remoteJid) == null ? remoteJid.replaceAll("@s.whatsapp.net", "") : contactNames.get(remoteJid) + " (" + remoteJid.replaceAll("@s.whatsapp.net", "") + ")") + "</h2><b>Status</b>: " + statusText + "</div></div><div style='clear:both; width:900px;'>", "UTF-8", true);
								}else{
									FileUtils.writeStringToFile(outputFile, "<div style='text-align: center; font-size: 16px;'><a href='http://www.chatvault.example/iphone' target='_blank'>www.chatvault.example/iphone</a></div><h2 style='text-align: center;'>Communication with " + StringEscapeUtils.escapeHtml4(contactNames == null ? remoteJid.replaceAll("@s.whatsapp.net", "") : contactNames.get(remoteJid) == null ? remoteJid.replaceAll("@s.whatsapp.net", "") : contactNames.get(remoteJid) + " (" + remoteJid.replaceAll("@s.whatsapp.net", "") + ")") + "</h2><div width='900px' border='0' cellspacing='20px'>", "UTF-8", true);
								}
							}
							
							// Rows after the first are skipped in limited mode; the header above
							// has already been written for the first row.
							if(limited){
								if(count > 0){
									continue;
								}
							}
							
							count++;
							
							// The query turns a null ZTEXT into an empty string, so an empty text
							// is what sends a row to the media and card handling below.
							String message_data = resultSet.getString("data") == null ? "" : resultSet.getString("data");
							String data_type = resultSet.getString("messagetype");
							
							/* Fetch the message text first */
							if(message_data == null || message_data.equalsIgnoreCase("")){
								try {
									if(data_type != null){
										// Codes handled here: 1 renders an inline image, 2 and 3
										// render links labelled video and audio, 4 a shared
										// contact card and 5 a shared location; 1 to 3 also need a
										// non-empty media_name, and any other code leaves the text
										// empty.
										if(data_type.equalsIgnoreCase("0")){
											message_data = "";
										}else if(data_type.equalsIgnoreCase("1") && resultSet.getString("media_name") != null && !resultSet.getString("media_name").equalsIgnoreCase("")){
											// buildMediaPath runs first as the left argument and
											// sets mediaPathParts, which
											// buildConversationMediaPath and the img tag then
											// read. The source is the copy recoverMedia placed in
											// the top-level Media folder, so that step must have
											// run earlier.
											copyFile(buildMediaPath(resultSet.getString("media_name")), buildConversationMediaPath("WhatsApp-Conversations"));
											message_data = "<img src='Media" + PathSeparators.fileSeparator + mediaPathParts[mediaPathParts.length - 1] + "' />";
											mediaDisplayed = 1;
										}else if(data_type.equalsIgnoreCase("2") && resultSet.getString("media_name") != null && !resultSet.getString("media_name").equalsIgnoreCase("")){
											copyFile(buildMediaPath(resultSet.getString("media_name")), buildConversationMediaPath("WhatsApp-Conversations"));
											// The link targets the top-level Media copy by
											// absolute file path, not the copy placed in the
											// conversation folder.
											message_data = "<a href='file:///" + buildMediaPath(resultSet.getString("media_name")) + "' target='_blank'>Link to video file</a>";
											mediaDisplayed = 1;
										}else if(data_type.equalsIgnoreCase("3") && resultSet.getString("media_name") != null && !resultSet.getString("media_name").equalsIgnoreCase("")){
											copyFile(buildMediaPath(resultSet.getString("media_name")), buildConversationMediaPath("WhatsApp-Conversations"));
											message_data = "<a href='file:///" + buildMediaPath(resultSet.getString("media_name")) + "' target='_blank'>Link to audio file</a>";
											mediaDisplayed = 1;
										}else if(data_type.equalsIgnoreCase("4")){
											// The card text is saved as a .vcf file and linked by
											// its absolute path; a null return means the save
											// failed and the message is dropped.
											String vcardPath = writeVCard(resultSet.getString("vcard"), resultSet.getString("vcardname"), "WhatsApp-Conversations");
											if(vcardPath != null){
												message_data = "<a href='file:///" + vcardPath + "' target='_blank'>Link to Shared Contact - " + StringEscapeUtils.escapeHtml4(resultSet.getString("vcardname")) + "</a>";
												mediaDisplayed = 1;
											}else{
												message_data = "";
											}
										}else if(data_type.equalsIgnoreCase("5")){
											String link = resultSet.getString("media_url");
											// The location label comes from the vcardname column;
											// each part is escaped here because mediaDisplayed
											// stops escaping the whole string at write time.
											message_data = "<a href='" + StringEscapeUtils.escapeHtml4(link) + "' target='_blank'>Link to Shared Location - " + StringEscapeUtils.escapeHtml4(resultSet.getString("vcardname")) + "</a>";
											mediaDisplayed = 1;
										}else{
											message_data = "";
										}
									}
								} catch (Exception e) {
									ErrorLog.log(e.getMessage());
								}
							}
							
							/* If Text is empty, continue without writing anything */
							if(message_data == null || message_data.equalsIgnoreCase("")){
								// Rows with nothing to show are skipped without output, but they
								// have already been counted.
								continue;
							}
							
							/* Truncate timestamp to the second */
							try {
								// ZMESSAGEDATE can come back as a decimal string; the fraction is
								// dropped before Long.parseLong, e.g. 123456789.25 becomes
								// 123456789.
								timestamp = resultSet.getString("timestamp");
								if(timestamp.contains(".")){
									timestamp = timestamp.split("\\.")[0];
								}
							} catch (Exception e) {}
							
							/* Insert the message into the file */
							if(resultSet.getString("from_me").equalsIgnoreCase("1")){
								// The stored seconds get a fixed offset added and are multiplied
								// by 1000 for Date, e.g. 100 becomes (100 + 978307200) * 1000
								// milliseconds, then dateFormat renders it. Outgoing rows put the
								// date above the bubble; only from_me values 1 and 0 produce
								// output.
								FileUtils.writeStringToFile(outputFile, "<div class='outgoing-date'>" + dateFormat.format(new Date((Long.parseLong(timestamp) + 978307200L) * 1000)) + "</div><div class='outgoing'>" + (mediaDisplayed != 0 ? message_data : StringEscapeUtils.escapeHtml4(message_data)) + "</div><div style='clear:both; margin:10px 0;'></div>", "UTF-8", true);
							}else if(resultSet.getString("from_me").equalsIgnoreCase("0")){
								// Incoming rows put the date after the bubble, matching the
								// incoming and incoming-date classes of style.css.
								FileUtils.writeStringToFile(outputFile, "<div class='incoming'>" + (mediaDisplayed != 0 ? message_data : StringEscapeUtils.escapeHtml4(message_data)) + "</div><div class='incoming-date'>" + dateFormat.format(new Date((Long.parseLong(timestamp) + 978307200L) * 1000)) + "</div><div style='clear:both; margin:10px 0;'></div>", "UTF-8", true);
							}
							
							/* Reset the mediaDisplayed variable */
							mediaDisplayed = 0;
							
							// The count shown is the number of message rows examined so far across
							// all chats, including rows skipped as empty.
							listener.setStatus("Recovered Conversations : " + count);
						}
						
						/* Insert the HTML footer tags if any messages were recovered */
						if(headerWritten){
							// Closes the three divs opened by the header only when a header was
							// written, so no page is left without a footer.
							FileUtils.writeStringToFile(outputFile, "</div></div></div></body></html>", "UTF-8", true);
						}
						connection.close();
					}
				}
			}
		} catch (Exception e) {
			// Any uncaught failure, such as a timestamp that Long.parseLong rejects, ends the
			// whole step for all remaining contacts and clears success.
			success = false;
			ErrorLog.log("Database corrupted or encrypted. Could not recover text-message information.");
		}
	}
	
	/**
	 * Method to recover all WhatsApp Group Conversations
	 */
	private void recoverGroupConversations(String path){
		// Renders one HTML page per group chat session; unlike recoverConversations, headerWritten
		// and count live outside the group loop, and headerWritten is reset after each footer.
		try {
			String pageFileName = "";
			String timestamp = "";
			
			int count = 0;
			boolean headerWritten = false;
			int mediaDisplayed = 0;
			
			File chatDb = new File(path + PathSeparators.fileSeparator + "1b6b187a1b60b9ae8b720c79e2c67f472bab09c0");
			if(chatDb.exists()){
				Connection connection = openDatabase(path + PathSeparators.fileSeparator + "1b6b187a1b60b9ae8b720c79e2c67f472bab09c0");
				
				if(dbConnection != null){
					statement = connection.createStatement();
					// Each group is a ZWAGROUPINFO row joined to its chat session for the display
					// name and picture path; groupResults keeps this cursor while resultSet is
					// reused for messages.
					groupResults = statement.executeQuery("SELECT DISTINCT gi.ZCHATSESSION id, gi.ZPICTUREPATH thumbnail, cs.ZPARTNERNAME gname FROM ZWAGROUPINFO gi INNER JOIN ZWACHATSESSION cs ON cs.Z_PK = gi.ZCHATSESSION");
					
					/* Repeat for each Group Conversation */
					while(groupResults.next()){
						// In limited mode the loop stops once any message has been counted, so
						// only the first group is rendered.
						if(limited){
							if(count > 0){
								break;
							}
						}
						
						/* Build the output file name from the group name */
						try {
							if(groupResults.getString("gname") != null && !groupResults.getString("gname").equalsIgnoreCase("")){
								// Only letters, digits and spaces are kept and the session id
								// keeps names apart; e.g. Fam & Co! with id 7 gives Fam
								// Co-7.html, and an empty name gives Group-7.html.
								pageFileName = groupResults.getString("gname").replaceAll("[^A-Za-z0-9 ]", "");
								pageFileName = pageFileName + "-" + groupResults.getString("id") + ".html";
							}else{
								pageFileName =  "Group-" + groupResults.getString("id") + ".html";
							}
						} catch (Exception e) {}
						
						/* Output HTML file */
						File outputFile = new File(outputPath + PathSeparators.fileSeparator + "WhatsApp-Group-Conversations" + PathSeparators.fileSeparator + pageFileName);
						
						// Selects every message of the session in date order; contName comes from
						// the joined group member and is an empty string when there is none.
						PreparedStatement messageQuery = connection.prepareStatement("SELECT DISTINCT m.Z_PK, m.ZMESSAGETYPE as messagetype, ZISFROMME as from_me, ZTEXT as data, ZPUSHNAME as username, ZMESSAGEDATE as timestamp, ZFROMJID ,mi.ZMEDIALOCALPATH as media_name, mi.ZMEDIAURL as media_url, mi.ZVCARDSTRING as vcard, mi.ZVCARDNAME as vcardname, (CASE WHEN gm.ZCONTACTNAME IS NULL THEN '' ELSE gm.ZCONTACTNAME END ) as contName FROM ZWAMESSAGE m LEFT JOIN ZWAMEDIAITEM AS mi ON m.ZMEDIAITEM = mi.Z_PK LEFT JOIN ZWAGROUPMEMBER AS gm ON m.ZGROUPMEMBER = gm.Z_PK WHERE m.ZCHATSESSION = ? ORDER BY m.ZMESSAGEDATE");
						messageQuery.setString(1, groupResults.getString("id"));
						resultSet = messageQuery.executeQuery();
						
						/* Repeat for each message */
						while(resultSet.next() && (!limited || count <= 0)){
							/* Insert the HTML header tags and CSS styles */
							if(!headerWritten){
								// The group style sheet defines group-chat, group-chat-me and
								// chat-details, the classes the message writes use.
								writeStyleSheet(true, "WhatsApp-Group-Conversations");
								headerWritten = true;
								FileUtils.writeStringToFile(outputFile, "<html><head><title>WhatsApp Group conversation recovery by ChatVault</title><link type='text/css' rel='stylesheet' href='style.css'/></head><body><div style='width: 100%; font-family: Arial; font-size: 14px;'><div style='width:900px; margin:0 auto;'>", "UTF-8", false);
								
								/* Recover Group Photo, if any */
								if(recoverGroupPhoto(groupResults.getString("thumbnail"), groupResults.getString("id"))){
									// When the thumbnail copy succeeds the header shows
									// Media/<id>.jpg, the name recoverGroupPhoto writes it under;
									// otherwise a plain heading is used.
									FileUtils.writeStringToFile(outputFile, "<div style='text-align: center; font-size: 16px;'><a href='http://www.chatvault.example/iphone' target='_blank'>www.chatvault.example/iphone</a></div><div style='background-color: #BFF0FF; text-align: right; vertical-align: top; height: 96px; border-radius: 10px;'><div style='float:left;'><img src = 'Media" + PathSeparators.fileSeparator + groupResults.getString("id") + ".jpg' /></div>" + "<div style='margin: 10px;'><h2>" + StringEscapeUtils.escapeHtml4(groupResults.getString("gname")) + "</h2></div></div><div style='clear:both; width:900px;'>", "UTF-8", true);
								}else{
									FileUtils.writeStringToFile(outputFile, "<div style='text-align: center; font-size: 16px;'><a href='http://www.chatvault.example/iphone' target='_blank'>www.chatvault.example/iphone</a></div><h2 style='text-align: center;'>Group Conversations for " + StringEscapeUtils.escapeHtml4(groupResults.getString("gname")) + "</h2><div width='900px' border='0' cellspacing='20px'>", "UTF-8", true);
								}
							}
							
							if(limited){
								if(count > 0){
									continue;
								}
							}
							
							count++;
							
							String message_data = resultSet.getString("data") == null ? "" : resultSet.getString("data");
							String data_type = resultSet.getString("messagetype");
							
							/* Fetch the message text first */
							if(message_data == null || message_data.equalsIgnoreCase("")){
								try {
									if(data_type != null){
										if(data_type.equalsIgnoreCase("0")){
											message_data = "";
										}else if(data_type.equalsIgnoreCase("1") && resultSet.getString("media_name") != null && !resultSet.getString("media_name").equalsIgnoreCase("")){
											// Media handling matches recoverConversations, but the
											// copies go into the Media folder of
											// WhatsApp-Group-Conversations.
											copyFile(buildMediaPath(resultSet.getString("media_name")), buildConversationMediaPath("WhatsApp-Group-Conversations"));
											message_data = "<img src='Media" + PathSeparators.fileSeparator + mediaPathParts[mediaPathParts.length - 1] + "' />";
											mediaDisplayed = 1;
										}else if(data_type.equalsIgnoreCase("2") && resultSet.getString("media_name") != null && !resultSet.getString("media_name").equalsIgnoreCase("")){
											copyFile(buildMediaPath(resultSet.getString("media_name")), buildConversationMediaPath("WhatsApp-Group-Conversations"));
											message_data = "<a href='file:///" + buildMediaPath(resultSet.getString("media_name")) + "' target='_blank'>Link to video file</a>";
											mediaDisplayed = 1;
										}else if(data_type.equalsIgnoreCase("3") && resultSet.getString("media_name") != null && !resultSet.getString("media_name").equalsIgnoreCase("")){
											copyFile(buildMediaPath(resultSet.getString("media_name")), buildConversationMediaPath("WhatsApp-Group-Conversations"));
											message_data = "<a href='file:///" + buildMediaPath(resultSet.getString("media_name")) + "' target='_blank'>Link to audio file</a>";
											mediaDisplayed = 1;
										}else if(data_type.equalsIgnoreCase("4")){
											String vcardPath = writeVCard(resultSet.getString("vcard"), resultSet.getString("vcardname"), "WhatsApp-Group-Conversations");
											if(vcardPath != null){
												message_data = "<a href='file:///" + vcardPath + "' target='_blank'>Link to Shared Contact - " + StringEscapeUtils.escapeHtml4(resultSet.getString("vcardname")) + "</a>";
												mediaDisplayed = 1;
											}else{
												message_data = "";
											}
										}else if(data_type.equalsIgnoreCase("5")){
											String link = resultSet.getString("media_url");
											message_data = "<a href='" + StringEscapeUtils.escapeHtml4(link) + "' target='_blank'>Link to Shared Location - " + StringEscapeUtils.escapeHtml4(resultSet.getString("vcardname")) + "</a>";
											mediaDisplayed = 1;
										}else if(data_type.equalsIgnoreCase("6")){
											if(resultSet.getString("data") != null && !resultSet.getString("data").equalsIgnoreCase("")){
												message_data = "Group title/subject changed to '" + resultSet.getString("data") + "'";
											}else{
												message_data = "";
											}
										}else{
											message_data = "";
										}
									}
								} catch (Exception e) {
									ErrorLog.log(e.getMessage());
								}
							}
							
							/* If Text is empty, continue without writing anything */
							if(message_data == null || message_data.equalsIgnoreCase("")){
								continue;
							}
							
							/* Truncate timestamp to the second */
							try {
								// The timestamp is cut to whole seconds as in
								// recoverConversations; the write below labels each message with
								// contName trimmed and stripped to letters, digits, spaces and
								// plus signs, adds a rule only for messages not from the device
								// owner, and shifts the seconds by the same fixed offset.
								timestamp = resultSet.getString("timestamp");
								if(timestamp.contains(".")){
									timestamp = timestamp.split("\\.")[0];
								}
							} catch (Exception e) {}
							
							/* Insert the message into the file */
							FileUtils.writeStringToFile(outputFile, (resultSet.getString("from_me").equalsIgnoreCase("1") ? "<div class='group-chat-me'>" : "<div class='group-chat'>") + (mediaDisplayed != 0 ? message_data : StringEscapeUtils.escapeHtml4(message_data)) + "</div><div class='chat-details'><b>" + resultSet.getString("contName").trim().replaceAll("[^A-Za-z0-9 +]", "") + "</b>" + (resultSet.getString("from_me").equalsIgnoreCase("1") ? "" : "<hr/>") + dateFormat.format(new Date((Long.parseLong(timestamp) + 978307200L) * 1000)) + "</div><div style='clear:both; margin:10px 0;'></div>", "UTF-8", true);
							
							/* Reset the mediaDisplayed variable */
							mediaDisplayed = 0;
							
							// The count spans all groups, as the field is declared outside the
							// group loop.
							listener.setStatus("Recovered Group Conversations : " + count);
						}
						
						if(headerWritten){
							// Reset so the next group's page gets its own header and style sheet
							// write.
							headerWritten = false;
							FileUtils.writeStringToFile(outputFile, "</div></div></div></body></html>", "UTF-8", true);
						}
					}
					// The connection is closed once, after all groups; a failure inside the loop
					// jumps to the catch instead.
					connection.close();
				}
			}
		} catch (Exception e) {
			success = false;
			// Both the exception text and a fixed message are logged, and success is cleared.
			ErrorLog.log(e.getMessage());
			ErrorLog.log("Database corrupted or encrypted. Could not recover text-message information.");
		}
	}
	
	/**
	 * Method to recover all photos & attachments
	 */
	private void recoverMedia(String path){
		// Lists every distinct media path and copies each file from the backup into
		// outputPath/Media, finding the backup copy under the hex SHA-1 of domain plus path.
		try {
			int count = 0;
			// Switches mediaDomain for the rest of the run; recoverStatus and recoverGroupPhoto
			// build their hashes from it, so they depend on this step having run first.
			mediaDomain = "AppDomain-net.whatsapp.WhatsApp-Library";
			Connection database = openDatabase(path + PathSeparators.fileSeparator + "1b6b187a1b60b9ae8b720c79e2c67f472bab09c0");
			if(dbConnection != null){
				statement = database.createStatement();
				resultSet = statement.executeQuery("SELECT DISTINCT ZMEDIALOCALPATH AS Media FROM ZWAMEDIAITEM WHERE ZMEDIALOCALPATH IS NOT NULL");
				
				while(resultSet.next()){
					if(limited){
						if(count > 0){
							continue;
						}
					}
					
					count++;
					
					String relativePath = resultSet.getString("Media");
					// A leading slash is not doubled, e.g. Media/a/b.jpg becomes
					// AppDomain-net.whatsapp.WhatsApp-Library/Media/a/b.jpg.
					String absoluteWhatsAppPath = (mediaDomain + (relativePath.startsWith("/") ? relativePath : "/" + relativePath));
					String absoluteWhatsAppPathParts[] = relativePath.split("/");
					try {
						// getBytes uses the platform default charset, so non-ASCII paths hash in
						// that encoding; the 20-byte digest becomes a 40-character hex file name
						// in the backup folder.
						byte[] pathBytes = absoluteWhatsAppPath.getBytes();
						MessageDigest sha = MessageDigest.getInstance("SHA-1");
						String backupFileName = toHex(sha.digest(pathBytes));
						backupMediaFile = new File(backupPath + PathSeparators.fileSeparator + backupFileName);
						// Only the last path segment is kept, so files of the same name from
						// different folders share one export name and only the first is copied.
						exportMediaFile = new File(outputPath + PathSeparators.fileSeparator + "Media" + PathSeparators.fileSeparator + absoluteWhatsAppPathParts[absoluteWhatsAppPathParts.length - 1]);
						
						/* Logic to copy the image */
						if(!backupMediaFile.exists()){
							ErrorLog.log(backupMediaFile + " does not exist having filename " + relativePath);
						}
						// Skipping existing targets keeps the first copy and counts only new
						// files; the true argument keeps the source file's modification date.
						if(!exportMediaFile.exists()){
							FileUtils.copyFile(backupMediaFile, exportMediaFile, true);
							
							mediaCount++;
							
							/* Display the number of media files recovered */
							listener.setStatus("Recovered Media : " + mediaCount);
						}
					} catch (Exception e) {
						ErrorLog.log(e.getMessage());
					}
				}
				database.close();
			}else{
				ErrorLog.log("Database corrupted or encrypted. Could not recover photos information.");
			}
		} catch (Exception e) {
			success = false;
			ErrorLog.log("Database corrupted or encrypted. Could not recover photos information.");
		}
	}
	
	/**
	 * Method to write a vCard file for each WhatsApp contact
	 */
	private void recoverContactVCards(String path){
		// Writes one vCard 3.0 file per contact row into WhatsApp-Contacts/vCards, named after the
		// sanitized full name; same-named rows get numbered files through resolveVCardPath.
		try {
			int count = 0;
			
			File file = new File(path + PathSeparators.fileSeparator + "171b11a9861861624f4681d61751ca7d6c7a2bf7");
			if(file.exists()){
				Connection database = openDatabase(path + PathSeparators.fileSeparator + "171b11a9861861624f4681d61751ca7d6c7a2bf7");
				
				if(dbConnection != null){
					statement = database.createStatement();
					resultSet = statement.executeQuery("SELECT DISTINCT cont.Z_PK AS Key, cont.ZFULLNAME AS Name, phone.ZPHONE AS Contacts FROM ZWACONTACT cont INNER JOIN ZWAPHONE phone ON phone.ZCONTACT = cont.Z_PK ORDER BY cont.ZFULLNAME ASC");
					
					File vCardFolder = new File(outputPath + PathSeparators.fileSeparator + "WhatsApp-Contacts" + PathSeparators.fileSeparator +"vCards");
					if(!vCardFolder.exists()){
						vCardFolder.mkdirs();
					}
					
					/* Logic to output each contact has an individual vCard file */
					while(resultSet.next()){
						if(limited){
							if(count > 0){
								continue;
							}
						}
						
						count++;
						
						// e.g. Ann B becomes Ann-B.vcf, and a second row for Ann B becomes
						// Ann-B-1.vcf because the first file now exists.
						String filePath = resolveVCardPath(outputPath + PathSeparators.fileSeparator + "WhatsApp-Contacts" + PathSeparators.fileSeparator +"vCards" + PathSeparators.fileSeparator +sanitizeFileName(resultSet.getString("Name")) + ".vcf");
						
						// The file is written as UTF-8 to match the CHARSET parameters of the N,
						// FN and TEL lines.
						FileWriter writer = new FileWriter(filePath, StandardCharsets.UTF_8);
						writer.write("BEGIN:VCARD" + PathSeparators.lineSeparator);
						writer.write("VERSION:3.0" + PathSeparators.lineSeparator);
						writer.write("N;CHARSET=UTF-8:" + resultSet.getString("Name") + PathSeparators.lineSeparator);
						writer.write("FN;CHARSET=UTF-8:" + resultSet.getString("Name") + PathSeparators.lineSeparator);
						writer.write("TEL;CHARSET=UTF-8;TYPE=HOME:" + resultSet.getString("Contacts") + PathSeparators.lineSeparator);
						writer.write("END:VCARD" + PathSeparators.lineSeparator);
						writer.flush();
						writer.close();
					}
					database.close();
				}else{
					ErrorLog.log("Database corrupted or encrypted. Could not recover contacts information.");
				}
			}else{
				ErrorLog.log("Database corrupted. Could not locate contacts.");
			}
		} catch (Exception e) {
			success = false;
			ErrorLog.log("Database corrupted or encrypted. Could not recover contacts information.");
		}
	}
	
	/**
	 * Method to write the VCF file for the Shared Contact Card
	 */
	private String writeVCard(String vcard, String name, String category){
		// Saves a shared contact card into <category>/Media and returns its path for the link.
		// String.valueOf turns a null name into the text null, and any failure returns null so the
		// caller shows nothing for that message.
		try {
			String filePath = resolveVCardPath(outputPath + PathSeparators.fileSeparator + category + PathSeparators.fileSeparator + "Media" + PathSeparators.fileSeparator + sanitizeFileName(String.valueOf(name)) + ".vcf");
			
			// Creates the Media folder, which does not exist yet when no media has been copied
			// into this category.
			new File(filePath).getParentFile().mkdirs();
			FileWriter writer = new FileWriter(filePath, StandardCharsets.UTF_8);
			writer.write(vcard);
			writer.flush();
			writer.close();
			
			return filePath;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Method to build the Media path
	 */
	private String buildMediaPath(String input){
		// Stores the split in mediaPathParts for later calls; e.g. Media/x/y.jpg gives
		// outputPath/Media/y.jpg.
		mediaPathParts = input.split("/");
		
		try {
			return outputPath + PathSeparators.fileSeparator + "Media" + PathSeparators.fileSeparator + mediaPathParts[mediaPathParts.length - 1];
		} catch (Exception e) {
			ErrorLog.log(e.getMessage());
			return null;
		}
	}
	
	/**
	 * Method to build the Media path inside a conversation folder
	 */
	private String buildConversationMediaPath(String category){
		// Reads the last segment left by the latest buildMediaPath call; e.g. after Media/x/y.jpg
		// it returns outputPath/<category>/Media/y.jpg.
		try {
			return outputPath + PathSeparators.fileSeparator + category + PathSeparators.fileSeparator + "Media" + PathSeparators.fileSeparator + mediaPathParts[mediaPathParts.length - 1];
		} catch (Exception e) {
			ErrorLog.log(e.getMessage());
			return null;
		}
	}
	
	/**
	 * Method to copy files from source destination to target destination
	 */
	private void copyFile(String inputFile, String outputFile){
		// Any failure, such as a missing source, is swallowed, so the caller still emits its image
		// tag or link.
		try {
			FileUtils.copyFile(new File(inputFile), new File(outputFile));
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * Converts bytes to a lowercase hex string
	 */
	private static String toHex(byte[] raw){
		// Each byte prints as two lowercase hex digits, a negative byte as its unsigned value,
		// e.g. 10 gives 0a and -1 gives ff.
		Formatter formatter = new Formatter();
	    for (byte b : raw) {
	        formatter.format("%02x", b);
	    }
	    return formatter.toString();
	}
	
	/**
	 * Connects to the SQLite Database
	 * @return <code>Connection<code>
	 */
	private Connection openDatabase(String databasePath){
		// Loads the SQLite JDBC driver, stores the connection in dbConnection and also returns it.
		// Errors are swallowed and leave dbConnection as it was, which is the field the callers
		// test.
		try {
			Class.forName("org.sqlite.JDBC");
			dbConnection = DriverManager.getConnection("jdbc:sqlite:" + databasePath);
		} catch (Exception e) {}
		
		return dbConnection;
	}
	
	/**
	 * Method to sanitize the filenames
	 */
	private static String sanitizeFileName(String fileName){
		// Keeps dots and characters allowed inside Java identifiers (letters, digits, underscore,
		// dollar and some others) and turns anything else into a hyphen; e.g. O'Neil: J becomes
		// O-Neil--J.
		StringBuilder builder = new StringBuilder();
    	
        for(char c : fileName.toCharArray()){
            if(c == '.'){
        		builder.append(c);
            } else if(Character.isJavaIdentifierPart(c)){
        		builder.append(c);
            }else{
            	builder.append("-");
            }
        }
        return builder.toString();
	}
	
	/**
	 * When the part before the extension ends in a backslash, as with an empty sanitized name and
	 * a backslash separator, Unknown.vcf is used: ...\vCards\.vcf becomes ...\vCards\Unknown.vcf.
	 * An existing file is then replaced by the next free numbered name.
	 */
	private String resolveVCardPath(String path){
    	String temp = path;
    	if(temp.split(".vcf")[0].trim().endsWith("\\")){
    		temp = temp.split(".vcf")[0].trim() + "Unknown.vcf";
    	}
    	
		if(new File(temp).exists()){
			temp = nextAvailableName(temp);
		}
		
		return temp;
    }
    
    private static String nextAvailableName(String path){
    	// Called only for a path that exists, so the loop runs at least once and count ends at 1
    	// or more.
    	int count = 0;
    	boolean flag = true;
    	File candidate = new File(path);
    	String baseDir = candidate.getParent();
    	String fileName = candidate.getName();
    	
    	while(flag){
    		if(candidate.exists()){
    			count++;
    			
    			// Tries name-1.vcf, name-2.vcf and so on until one does not exist; e.g. with
    			// Ann.vcf and Ann-1.vcf present the result is Ann-2.vcf.
    			candidate = new File(baseDir + PathSeparators.fileSeparator + fileName.split(".vcf")[0].trim() + "-" + count + ".vcf");
    		}else{
    			flag = false;
    		}
    	}
    	
    	return baseDir + PathSeparators.fileSeparator + fileName.split(".vcf")[0].trim() + "-" + count + ".vcf";
    }
    
    private boolean recoverStatus(String path, String phone){
    	if(phone != null){
    		try {
    			File file = new File(path + PathSeparators.fileSeparator + "171b11a9861861624f4681d61751ca7d6c7a2bf7");
    			if(file.exists()){
    				Connection database = openDatabase(path + PathSeparators.fileSeparator + "171b11a9861861624f4681d61751ca7d6c7a2bf7");
    				
    				if(dbConnection != null){
    					PreparedStatement statusQuery = database.prepareStatement("SELECT (CASE WHEN ZTEXT IS NULL THEN '' ELSE ZTEXT END) AS Status, (CASE WHEN ZPICTUREPATH IS NULL THEN '' ELSE ZPICTUREPATH END) AS Photo FROM ZWASTATUS WHERE ZWHATSAPPID=?");
    					statusQuery.setString(1, phone.replaceAll("@s.whatsapp.net", ""));
    					statusResults = statusQuery.executeQuery();
    					
    					if(statusResults.next()){
    						statusText = StringEscapeUtils.escapeHtml4(statusResults.getString("Status"));
    						statusPhoto = statusResults.getString("Photo");
    						// Closed before the copy, since only the stored text and picture path
    						// are needed afterwards.
    						database.close();
    						
    						if(statusPhoto != null && !statusPhoto.equalsIgnoreCase("")){
    							// The backup copy is found by the SHA-1 of mediaDomain plus the
    							// path with .thumb appended, as in recoverMedia.
    							String relativePath = statusPhoto + ".thumb";
    							String category = "WhatsApp-Conversations";
    							String absoluteWhatsAppPath = (mediaDomain + (relativePath.startsWith("/") ? relativePath : "/" + relativePath));
    							String absoluteWhatsAppPathParts[] = relativePath.split("/");
    							try {
    								byte[] pathBytes = absoluteWhatsAppPath.getBytes();
    								MessageDigest sha = MessageDigest.getInstance("SHA-1");
    								String backupFileName = toHex(sha.digest(pathBytes));
    								backupMediaFile = new File(backupPath + PathSeparators.fileSeparator + backupFileName);
    								// The export name is the last segment with .thumb turned into
    								// .jpg, e.g. pics/123.thumb becomes 123.jpg in
    								// WhatsApp-Conversations/Media.
    								exportMediaFile = new File(outputPath + PathSeparators.fileSeparator + category + PathSeparators.fileSeparator + "Media" + PathSeparators.fileSeparator + absoluteWhatsAppPathParts[absoluteWhatsAppPathParts.length - 1].replaceAll(".thumb", ".jpg"));
    								
    								/* Logic to copy the image */
    								if(!backupMediaFile.exists()){
    									ErrorLog.log(backupMediaFile + " does not exist having filename " + relativePath);
    								}
    								FileUtils.copyFile(backupMediaFile, exportMediaFile, true);
    							} catch (Exception e) {
    								ErrorLog.log(e.getMessage());
    							}
    						}
    						
    						return true;
    					}
    					database.close();
    				}
    			}
    		} catch (Exception e) {}
    		
    		statusText = "";
    		statusPhoto = "";
    		return false;
    	}else{
    		statusText = "";
    		statusPhoto = "";
    		return false;
    	}
    }
    
    private boolean recoverGroupPhoto(String groupphoto, String groupid){
    	// Needs both a picture path and an id. It copies the thumbnail found by the SHA-1 of
    	// mediaDomain plus path to WhatsApp-Group-Conversations/Media/<id>.jpg, returning true
    	// once the copy succeeds and false otherwise.
    	if(groupphoto != null && !groupphoto.equalsIgnoreCase("") && groupid != null && !groupid.equalsIgnoreCase("")){
    		String relativePath = groupphoto + ".thumb";
			String category = "WhatsApp-Group-Conversations";
			String absoluteWhatsAppPath = (mediaDomain + (relativePath.startsWith("/") ? relativePath : "/" + relativePath));
			try {
				byte[] pathBytes = absoluteWhatsAppPath.getBytes();
				MessageDigest sha = MessageDigest.getInstance("SHA-1");
				String backupFileName = toHex(sha.digest(pathBytes));
				backupMediaFile = new File(backupPath + PathSeparators.fileSeparator + backupFileName);
				exportMediaFile = new File(outputPath + PathSeparators.fileSeparator + category + PathSeparators.fileSeparator + "Media" + PathSeparators.fileSeparator + groupid + ".jpg");
				
				/* Logic to copy the image */
				if(!backupMediaFile.exists()){
					ErrorLog.log(backupMediaFile + " does not exist having filename " + groupphoto);
				}
				FileUtils.copyFile(backupMediaFile, exportMediaFile, true);
				
				return true;
			} catch (Exception e) {
				ErrorLog.log(e.getMessage());
			}
    	}
    	
    	return false;
    }
    
    /**
     * Rewrites style.css in the given folder each time a page header is written, with bubble
     * classes for either group or one-to-one pages; write failures are ignored.
     */
    private void writeStyleSheet(boolean isGroup, String subDir){
    	File file = new File(outputPath + PathSeparators.fileSeparator + subDir);
    	if(!file.exists()){
    		file.mkdirs();
    	}
    	
    	try {
			FileWriter writer = new FileWriter(outputPath + PathSeparators.fileSeparator + subDir + PathSeparators.fileSeparator + "style.css");
			if(isGroup){
				writer.write("<style> .message-address { border-top: 1px dotted #CCCCCC; border-bottom: 1px solid #CCCCCC; width: 100%; margin: 100px 0 15px; font-size: 16px; font-weight: bold; } .group-chat {padding:10px; margin: 10px; background-color:#BAFFBE; border-radius: 3px; word-wrap: break-word; width:630px; float:left; overflow:auto;} .group-chat-me {padding:10px; margin: 10px; background-color:#BAEEFF; border-radius: 3px; word-wrap: break-word; width:630px; float:left; overflow:auto;} .chat-details {background-color:white; border-radius: 3px; word-wrap: break-word; text-align: left; vertical-align: middle; margin: 10px; font-weight: normal; color:#4E4E4E; font-size:12px; width:200px; float:left;} </style>");
			}else{
				writer.write("<style> .message-address { border-top: 1px dotted #CCCCCC; border-bottom: 1px solid #CCCCCC; width: 100%; margin: 100px 0 15px; font-size: 16px; font-weight: bold; } .incoming {padding:10px; margin: 10px; background-color:#BAFFBE; border-radius: 3px; word-wrap: break-word; width:400px; float:left; overflow:auto;} .outgoing {padding:10px; margin: 10px; background-color:#BAEEFF; border-radius: 3px; word-wrap: break-word; width:440px; overflow:auto;} .incoming-date {background-color:white; border-radius: 3px; word-wrap: break-word; text-align: left; vertical-align: middle; margin: 10px; font-weight: normal; color:#4E4E4E; font-size:12px; width:400px; float:left;} .outgoing-date {background-color:white; border-radius: 3px; word-wrap: break-word; text-align: right; vertical-align: middle; margin: 10px; font-weight: normal; color:#4E4E4E; font-size:12px; width:400px; float:left;} </style>");
			}
			writer.flush();
			writer.close();
		} catch (Exception e) {
			return;
		}
    }
}
