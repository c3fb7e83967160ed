/*
 * Exports a list of business cards to a CSV file in one of five column layouts, choosing the file
 * encoding by layout. exportCSV opens the file and loads each card from DBManager. It hands one
 * shared Writer to a row writer, with a running count so that only the first card written emits
 * the header. The row writers place each card's normalized fields into fixed columns and push
 * values that do not fit into a notes column. Every cell goes through an append helper, which
 * quotes text and reformats dates. The FORMAT.OUTLOOK path uses a charset chosen from the default
 * locale's country, and its cell helpers use the same mapping. Progress goes to an optional
 * Handler after each GUID.
 */
package com.zenvetia.bcr.worldcard.exchange;

import android.content.Context;
import android.os.Handler;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.AddressUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class CSV_IO {
	
	/**
	 * What code for the progress messages exportCSV sends to the handler. arg1 carries a
	 * percentage from 0 to 100 after a GUID when the latest row result is true, or -1 otherwise.
	 * arg2 is always 0.
	 */
	public static final int MESSAGE_CSV_STEP_COUNT = 4000;
	
	/**
	 * Values for exportCSV's format argument; each one picks both the output encoding and the row
	 * writer. FORMAT.IWORKS and FORMAT.UTF8 end up with the same UTF-8 encoding and the same
	 * exportCSVForIWorks rows, so they produce identical files.
	 */
	public static final class FORMAT {
		public static final int GMAIL = 0;
		public static final int IWORKS = 1;
		public static final int EXCEL2003 = 2;
		public static final int UTF8 = 3;
		public static final int OUTLOOK = 4;
	}
	
	/**
	 * Cell kinds for the append helpers. STRING cells are wrapped in quotes with inner quotes
	 * doubled. DATE cells are parsed and reformatted, and the output pattern depends on which
	 * helper writes them.
	 */
	private static final class TYPE {
		public static final int STRING = 0;
		public static final int DATE = 1;
	}
	
	/**
	 * Writes one row per GUID that still exists and loads. The header goes before the first row
	 * written. Returns the result of the last card that was written, or false when the path is
	 * null or empty or the file cannot be written. If no card was written, the file is deleted.
	 */
	public static boolean exportCSV(Context context, ArrayList<String> cardGUIDs, int format, Handler handler, String filePath) {
        
		// writecount counts cards actually loaded and handed to a row writer. A value of 1 tells
		// the row writer to emit the header, and a final value of 0 deletes the file. index is the
		// 1-based position in cardGUIDs and feeds only the progress percentage, so it also
		// advances for skipped GUIDs.
		int writecount = 0;
		int index = 1;
		// ret holds the result of the most recent row writer call. A skipped GUID leaves it at the
		// previous card's value, and that value is what the progress message and the final return
		// report.
		boolean ret = false;
		
		if ((filePath == null) || (filePath.length() <= 0)) {
			ret = false;
		} else {
			
	    	Writer writer = null;
	    	try {
	            // UTF-8 is kept for FORMAT.UTF8 and for any value outside FORMAT. An unknown
	            // format still opens the file and still counts loaded cards, but no row writer
	            // runs. The file is therefore kept with no content, and ret stays false.
	            String character_code = "UTF-8";
	            
	            switch (format) {
	            case FORMAT.GMAIL:
	            	// Java's "UTF-16" encoder writes a byte order mark followed by big-endian code
	            	// units, so the file starts with two marker bytes before the header text.
	            	character_code = "UTF-16";
	            	break;
	            case FORMAT.IWORKS:
	            	character_code = "UTF-8";
	            	break;
	            case FORMAT.EXCEL2003:
	            	// OutputStreamWriter replaces characters it cannot encode instead of throwing.
	            	// With US-ASCII, names in other scripts come out as replacement characters in
	            	// the EXCEL2003 file.
	            	character_code = "US-ASCII";
	            	break;
	            case FORMAT.UTF8:
	            	break;
	            case FORMAT.OUTLOOK:
	            	// getCharSet maps the default locale's country to an encoding.
	            	// UTF8ToASCIIString, which gates the FORMAT.OUTLOOK cells, applies the same
	            	// mapping, so the per-cell check and the file encoding agree.
	            	character_code = getCharSet();
	            	break;
	            }
	            
            	File f = new File(filePath);	            	
            	// FileOutputStream creates or truncates the file at filePath. An unwritable path
            	// or an unsupported charset name throws an IOException subclass here, which lands
            	// in the catch below.
            	writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), character_code));
                for (String guid: cardGUIDs) {
                	// A GUID is exported only if its card exists under the ALL category and
                	// queryCompletedCard returns a non-null model. Otherwise no row is written,
                	// but progress is still reported for that GUID.
                	if  (DBManager.mCard.queryCardExist(guid, Global.DEFAULT_UUID.ALL)) {
                    	CardModel card = DBManager.mCard.queryCompletedCard(context, guid);
                        if (card != null) {
                        	// The counter rises before the writer runs. The first card that loads
                        	// therefore sees 1 and writes the header, even when earlier GUIDs in
                        	// the list were skipped.
                        	writecount++;
                    		switch (format) {
	                        case FORMAT.GMAIL:
	                        	ret = exportCSVForGmail(context, writer, card, writecount);
	                        	break;
	                        case FORMAT.IWORKS:
	                        	ret = exportCSVForIWorks(context, writer, card, writecount);
	                        	break;
	                        case FORMAT.EXCEL2003:
	                        	// The first EXCEL2003 row goes through exportCSVForExcel, which
	                        	// forces a count of 1 so the header is emitted. Later rows call
	                        	// exportCSVForIWorks directly, so this format shares the 49-column
	                        	// layout of FORMAT.IWORKS.
	                        	ret = (writecount == 1) ? exportCSVForExcel(context, writer, card) : exportCSVForIWorks(context, writer, card, writecount);
	                        	break;
	                        case FORMAT.UTF8:
	                        	ret = exportCSVForIWorks(context, writer, card, writecount);
	                        	break;
	                        case FORMAT.OUTLOOK:
	                        	ret = exportCSVForOutlook(context, writer, card, writecount);
	                        	break;
                    		}
                        }
                    }
                	// Progress is sent once per GUID, after its row or its skip. Example with
                	// three GUIDs that all succeed: (1*100)/3 = 33, then (2*100)/3 = 66, then
                	// (3*100)/3 = 100. Integer division makes the last GUID report exactly 100. An
                	// empty list never reaches this division.
                	if (handler != null) {
                		if (ret == true) {
                			handler.obtainMessage(MESSAGE_CSV_STEP_COUNT, (index * 100) / cardGUIDs.size(), 0).sendToTarget();
            			} else {
            				// -1 is sent only when ret is false at this point. A skipped GUID that
            				// follows a successful card reports a percentage instead, because ret
            				// still holds that card's result.
            				handler.obtainMessage(MESSAGE_CSV_STEP_COUNT, -1, 0).sendToTarget();
            			}
            		}
            		index++;
                }
                writer.flush();
                writer.close();
	         } catch (IOException e) {
	           e.printStackTrace();
	           // Row writers catch their own write errors. The failures that reach here come from
	           // opening, flushing or closing the file, and any of them makes the whole export
	           // report false even if rows were already written.
	           ret = false;
	         }
	    	// When no card was loaded, the file that FileOutputStream created is removed, so the
	    	// export leaves no empty CSV behind. This covers an empty cardGUIDs list and lists
	    	// whose GUIDs all fail the checks. The exists test covers the case where opening
	    	// failed before any file appeared.
	    	if (writecount == 0) {
	    		File f = new File(filePath);
	    		if (f.exists()) f.delete();
	    	}
		}
		return ret;
	}

	/**
	 * Writes one row in the 76-column FORMAT.GMAIL layout. Several values of the same kind share
	 * one cell, joined with " ::: ", instead of overflowing into notes. Each type column holds a
	 * fixed label written as a plain STRING cell just before its value.
	 */
	private static boolean exportCSVForGmail(Context context, Writer writer, CardModel card, int nCount) {
		String LastName = "";
		String FirstName = "";
		String LastNamePhonetic = "";
		String FirstNamePhonetic = "";
		String Prefix = "";
		String Suffix = "";
		String organization = "";
		String organizationPhonetic = "";
		String jobTitle = "";
		String department = "";
		String mobile = "";
		String iphone = "";
		String home = "";
		String work = "";
		String main = "";
		String homefax = "";
		String workfax = "";
		String pager = "";
		String other = "";
		String gvoice = "";
		String homeemail = "";
		String workemail = "";
		String otheremail = "";
		String homepage = "";
		String homeurl = "";
		String workurl = "";
		String otherurl = "";
		String blogurl = "";
		String profileurl = "";
		String imService = "";
		String imValue = "";
		String nickName = "";
		String birthday = "";
		String anniversary = "";
		String otherdate = "";
		String gmaildate = "";
		
		String notes_gmail = "";
		
		try {
			// The 76 column names match the 76 cells appended below, so adding or moving a cell
			// needs the same change here. appendValue puts a comma after every cell, so data rows
			// end with a comma before the newline; this header line does not.
			if (nCount == 1) {
				// Header
				writer.append("Given Name,Additional Name,Family Name,Given Name Yomi,Family Name Yomi,Name Prefix,Name Suffix,Birthday,Event 1 - Type,Event 1 - Value,Event 2 - Type,Event 2 - Value,E-mail 1 - Type,E-mail 1 - Value,E-mail 2 - Type,E-mail 2 - Value,E-mail 3 - Type,E-mail 3 - Value,IM 1 - Service,IM 1 - Value,Organization 1 - Name,Organization 1 - Yomi Name,Organization 1 - Title,Organization 1 - Department,Phone 1 - Type,Phone 1 - Value,Phone 2 - Type,Phone 2 - Value,Phone 3 - Type,Phone 3 - Value,Phone 4 - Type,Phone 4 - Value,Phone 5 - Type,Phone 5 - Value,Phone 6 - Type,Phone 6 - Value,Phone 7 - Type,Phone 7 - Value,Phone 8 - Type,Phone 8 - Value,Phone 9 - Type,Phone 9 - Value,Phone 10 - Type,Phone 10 - Value,Website 1 - Type,Website 1 - Value,Website 2 - Type,Website 2 - Value,Website 3 - Type,Website 3 - Value,Website 4 - Type,Website 4 - Value,Website 5 - Type,Website 5 - Value,Website 6 - Type,Website 6 - Value,Address 1 - Type,Address 1 - Street,Address 1 - City,Address 1 - Region,Address 1 - Postal Code,Address 1 - Country,Address 2 - Type,Address 2 - Street,Address 2 - City,Address 2 - Region,Address 2 - Postal Code,Address 2 - Country,Address 3 - Type,Address 3 - Street,Address 3 - City,Address 3 - Region,Address 3 - Postal Code,Address 3 - Country,Nickname,Notes");
				writer.append('\n');
			}
			
			// Name
			if (card.mNormalizedFields.get(0).size() > 0) {
				// Only the first name entry is used, because the loop breaks after one pass.
				// Besides filling the seven name cells, it sets mDisplayName on the passed card,
				// built from card.mFirstName, this entry's mData[2] and card.mLastName.
				for (CardFieldModel field : card.mNormalizedFields.get(0)) {
					// First Name
					FirstName = field.mData[1];
					// First Phonetic Name
					FirstNamePhonetic = field.mData[5];
					// Last Name
					LastName = field.mData[3];
					// Last Phonetic Name
					LastNamePhonetic = field.mData[7];
					// Prefix
					Prefix = field.mData[0];
					// Suffix
					Suffix = field.mData[4];
					// Display name
					card.mDisplayName = CardModelManager.getCombinedFullName(context, card.mFirstName, field.mData[2], card.mLastName);
					break;
				}
			}
			
			appendValue(writer, TYPE.STRING, FirstName);
			// The Additional Name column is always written empty here, whatever the name entry
			// holds in mData[2].
			appendValue(writer, TYPE.STRING, "");
			appendValue(writer, TYPE.STRING, LastName);
			appendValue(writer, TYPE.STRING, FirstNamePhonetic);
			appendValue(writer, TYPE.STRING, LastNamePhonetic);
			appendValue(writer, TYPE.STRING, Prefix);
			appendValue(writer, TYPE.STRING, Suffix);
			
			// Birthday
			if (card.mNormalizedFields.get(8).size() > 0) {
				// Each non-empty birthday entry overwrites the previous one, so the last one wins.
				// Example: "1990/04/12T08:30:00" becomes "1990/04/12 08:30:00", splits on the
				// space to "1990/04/12", and ends as "1990-04-12".
				for (CardFieldModel field : card.mNormalizedFields.get(8)) {
					if ((field.mValue != null) && (field.mValue.length() > 0)) {
						String birthday_value = field.mValue.replace('T', ' ');
						String[] splitString = birthday_value.split(" ");
						if ((splitString != null) && (splitString.length > 0)) {
							 birthday_value = splitString[0];							 
							 birthday_value = birthday_value.trim();
						}
						birthday = birthday_value.replace('/', '-');
					}
				}
				// Both branches write the same DATE cell. With no birthday entries, the value
				// written is the empty string.
				appendValue(writer, TYPE.DATE, birthday);
			} else {
				appendValue(writer, TYPE.DATE, birthday);
			}
			
			// Event
			if (card.mNormalizedFields.get(9).size() > 0) {
				// Event values are cut to their date part the same way as the birthday. Subtype
				// 1002 collects into the anniversary cell and 1003 into the other cell, with
				// several of one subtype joined, for example "2001-06-02 ::: 2010-09-15". Other
				// subtypes and empty values are not written.
				for (CardFieldModel field : card.mNormalizedFields.get(9)) {
					String date_value = "";					
					if ((field.mValue != null) && (field.mValue.length() > 0)) {
						date_value = field.mValue.replace('T', ' ');
						String[] splitString = date_value.split(" ");
						if ((splitString != null) && (splitString.length > 0)) {
							date_value = splitString[0];
							date_value = date_value.trim();
						}
					}
					switch (field.mSubtype) {
					case 1002:
						if ((date_value != null) && (date_value.length() > 0)) {
							if (anniversary.length() > 0) anniversary += " ::: ";
							anniversary += date_value.replace('/', '-');
						}
						break;
					case 1003:
						if ((date_value != null) && (date_value.length() > 0)) {
							if (otherdate.length() > 0) otherdate += " ::: ";
							otherdate += date_value.replace('/', '-');
						}
						break;
					}
				}
			}
			// gmaildate is only a scratch holder for the type label written before each value
			// cell. It is reused below for the e-mail, phone and website labels.
			gmaildate = "Anniversary";
			appendValue(writer, TYPE.STRING, gmaildate);
			appendValue(writer, TYPE.DATE, anniversary);
			gmaildate = "Other";
			appendValue(writer, TYPE.STRING, gmaildate);
			appendValue(writer, TYPE.DATE, otherdate);
			
			// Email
			if (card.mNormalizedFields.get(2).size() > 0) {
				// Subtype 701 collects into the work cell, 702 into home and 703 into other. The
				// cells are written home, work, other, each after its label, filling E-mail 1 to
				// 3.
				for (CardFieldModel field : card.mNormalizedFields.get(2)) {
					switch (field.mSubtype) {
					case 701:
						if ((field.mValue != null) && (field.mValue.length() > 0)) {
							if (workemail.length() > 0) workemail += " ::: ";
							workemail += field.mValue;
						}
						break;
					case 702:
						if ((field.mValue != null) && (field.mValue.length() > 0)) {
							if (homeemail.length() > 0) homeemail += " ::: ";
							homeemail += field.mValue;
						}
						break;
					case 703:
						if ((field.mValue != null) && (field.mValue.length() > 0)) {
							if (otheremail.length() > 0) otheremail += " ::: ";
							otheremail += field.mValue;
						}
						break;
					}
				}
			}
			gmaildate = "Home";
			appendValue(writer, TYPE.STRING, gmaildate);
			appendValue(writer, TYPE.STRING, homeemail);
			gmaildate = "Work";
			appendValue(writer, TYPE.STRING, gmaildate);
			appendValue(writer, TYPE.STRING, workemail);
			gmaildate = "Other";
			appendValue(writer, TYPE.STRING, gmaildate);
			appendValue(writer, TYPE.STRING, otheremail);
			
			// Messenger
			if (card.mNormalizedFields.get(6).size() > 0) {
				// Service labels and handles are built in parallel. Whenever imService already has
				// text, " ::: " is appended to both strings; then the subtype's label and the
				// handle are added. Example: entries of subtypes 901 and 905 give a service cell
				// with two labels and a value cell with two handles, each pair joined by " ::: ".
				for (CardFieldModel field : card.mNormalizedFields.get(6)) {
					if ((field.mValue != null) && (field.mValue.length() > 0)) {
						if (imService.length() > 0) {
							imService += " ::: ";
							imValue += " ::: ";
						}
						switch (field.mSubtype) {
						case 901:
							imService += "Skype";
							break;
						case 902:
							imService += "MSN";
							break;
						case 903:
							imService += "Yahoo!";
							break;
						case 904:
							imService += "ICQ";
							break;
						case 905:
							imService += "QQ";
							break;
						case 906:
							imService += "Jabber";
							break;
						case 907:
							imService += "Google Talk";
							break;
						case 908:
							imService += "Aim";
							break;
						}
						imValue += field.mValue;
					}
				}
			}
			appendValue(writer, TYPE.STRING, imService);
			appendValue(writer, TYPE.STRING, imValue);

			
			// Organization
			if (card.mNormalizedFields.get(3).size() > 0) {
				// Only the first organization entry is read: company from mData[1], phonetic name
				// from mData[2], title from mData[6] and department from mData[4]. Later entries
				// are dropped in this layout.
				for (CardFieldModel field : card.mNormalizedFields.get(3)) {
					organization = field.mData[1];
					organizationPhonetic = field.mData[2];
					jobTitle = field.mData[6];
					department = field.mData[4];
					break;
				}
			}
			appendValue(writer, TYPE.STRING, organization);
			appendValue(writer, TYPE.STRING, organizationPhonetic);
			appendValue(writer, TYPE.STRING, jobTitle);
			appendValue(writer, TYPE.STRING, department);
			
			// Phone
			if (card.mNormalizedFields.get(1).size() > 0) {
				// Each listed phone subtype collects into one of ten strings, and entries with an
				// empty value are ignored. Other subtypes are not written. Each value below
				// follows its own label cell, so the write order only needs to yield ten
				// type/value pairs for Phone 1 to Phone 10.
				for (CardFieldModel field : card.mNormalizedFields.get(1)) {
					if ((field.mValue != null) && (field.mValue.length() > 0)) {
						switch (field.mSubtype) {
						case 601:
							if (work.length() > 0) work += " ::: ";
							work += field.mValue;
							break;
						case 602:
							if (home.length() > 0) home += " ::: ";
							home += field.mValue;
							break;
						case 603:
							if (mobile.length() > 0) mobile += " ::: ";
							mobile += field.mValue;
							break;
						case 604:
							if (main.length() > 0) main += " ::: ";
							main += field.mValue;
							break;
						case 605:
							if (iphone.length() > 0) iphone += " ::: ";
							iphone += field.mValue;
							break;
						case 606:
							if (pager.length() > 0) pager += " ::: ";
							pager += field.mValue;
							break;
						case 607:
							if (workfax.length() > 0) workfax += " ::: ";
							workfax += field.mValue;
							break;
						case 608:
							if (homefax.length() > 0) homefax += " ::: ";
							homefax += field.mValue;
							break;
						case 609:
							if (other.length() > 0) other += " ::: ";
							other += field.mValue;
							break;
						case 611:
							if (gvoice.length() > 0) gvoice += " ::: ";
							gvoice += field.mValue;
							break;
						}
					}
				}
			}
			gmaildate = "Work";
			appendValue(writer, TYPE.STRING, gmaildate);				
			appendValue(writer, TYPE.STRING, work);
			gmaildate = "Home";
			appendValue(writer, TYPE.STRING, gmaildate);
			appendValue(writer, TYPE.STRING, home);
			gmaildate = "Work Fax";
			appendValue(writer, TYPE.STRING, gmaildate);
			appendValue(writer, TYPE.STRING, workfax);
			gmaildate = "Home Fax";
			appendValue(writer, TYPE.STRING, gmaildate);
			appendValue(writer, TYPE.STRING, homefax);
			gmaildate = "Mobile";
			appendValue(writer, TYPE.STRING, gmaildate);
			appendValue(writer, TYPE.STRING, mobile);
			gmaildate = "iPhone";
			appendValue(writer, TYPE.STRING, gmaildate);
			appendValue(writer, TYPE.STRING, iphone);
			gmaildate = "Main";
			appendValue(writer, TYPE.STRING, gmaildate);
			appendValue(writer, TYPE.STRING, main);
			gmaildate = "Pager";
			appendValue(writer, TYPE.STRING, gmaildate);
			appendValue(writer, TYPE.STRING, pager);
			gmaildate = "Google Voice";
			appendValue(writer, TYPE.STRING, gmaildate);
			appendValue(writer, TYPE.STRING, gvoice);
			gmaildate = "Other";
			appendValue(writer, TYPE.STRING, gmaildate);
			appendValue(writer, TYPE.STRING, other);
			
			// URL
			if (card.mNormalizedFields.get(5).size() > 0) {
				// Subtypes 801, 802, 803, 804, 809 and 810 collect into six strings, joined with "
				// ::: " when repeated. Other URL subtypes are not written. They are written as six
				// labeled pairs for Website 1 to Website 6.
				for (CardFieldModel field : card.mNormalizedFields.get(5)) {
					if ((field.mValue != null) && (field.mValue.length() > 0)) {
						switch (field.mSubtype) {
						case 801:
							if (homepage.length() > 0) homepage += " ::: ";
							homepage += field.mValue;
							break;
						case 802:
							if (workurl.length() > 0) workurl += " ::: ";
							workurl += field.mValue;
							break;
						case 803:
							if (homeurl.length() > 0) homeurl += " ::: ";
							homeurl += field.mValue;
							break;
						case 804:
							if (otherurl.length() > 0) otherurl += " ::: ";
							otherurl += field.mValue;
							break;
						case 809:
							if (blogurl.length() > 0) blogurl += " ::: ";
							blogurl += field.mValue;
							break;
						case 810:
							if (profileurl.length() > 0) profileurl += " ::: ";
							profileurl += field.mValue;
							break;
						}
					}
				}
			}
			gmaildate = "Work";
			appendValue(writer, TYPE.STRING, gmaildate);
			appendValue(writer, TYPE.STRING, workurl);
			gmaildate = "Home";
			appendValue(writer, TYPE.STRING, gmaildate);
			appendValue(writer, TYPE.STRING, homeurl);
			gmaildate = "Homepage";
			appendValue(writer, TYPE.STRING, gmaildate);
			appendValue(writer, TYPE.STRING, homepage);			
			gmaildate = "Blog";
			appendValue(writer, TYPE.STRING, gmaildate);
			appendValue(writer, TYPE.STRING, blogurl);
			gmaildate = "Profile";
			appendValue(writer, TYPE.STRING, gmaildate);
			appendValue(writer, TYPE.STRING, profileurl);
			gmaildate = "Other";
			appendValue(writer, TYPE.STRING, gmaildate);
			appendValue(writer, TYPE.STRING, otherurl);	
			
			// Address (at most three)
			int address_count = 0;
			// Only subtypes 301, 302 and 303 are exported, labeled Work, Home and Other. Other
			// address entries are skipped with continue and do not count toward the limit of
			// three. Each exported address takes six cells: label, then street, city, region,
			// postal code and country from mData[0] to mData[4].
			if (card.mNormalizedFields.get(4).size() > 0) {
				for (CardFieldModel field : card.mNormalizedFields.get(4)) {
					String addrtype_value;
					if (field.mSubtype == 301) {
						addrtype_value = "Work";
					} else if (field.mSubtype == 302) {
						addrtype_value = "Home";
					} else if (field.mSubtype == 303) {
						addrtype_value = "Other";
					} else {
						continue;
					}
					
					String street_value = field.mData[0];
					String city_value = field.mData[1];
					String state_value = field.mData[2];
					String zipcode_value = field.mData[3];
					String country_value = field.mData[4];
					// The address type is parsed but not exported
					if (field.mData[7].length() > 0) {
						Integer.valueOf(field.mData[7]);
					}
					
					address_count++;
					appendValue(writer, TYPE.STRING, addrtype_value);
					appendValue(writer, TYPE.STRING, street_value);
					// The city, region, postal code and country branches write an empty cell for
					// null or empty values. The street goes straight to appendValue, which also
					// writes only a comma for null or empty text.
					if ((city_value != null) && (city_value.length() > 0))
						appendValue(writer, TYPE.STRING, city_value);
					else appendValue(writer, TYPE.STRING, "");
					if ((state_value != null) && (state_value.length() > 0))
						appendValue(writer, TYPE.STRING, state_value);
					else appendValue(writer, TYPE.STRING, "");
					if ((zipcode_value != null) && (zipcode_value.length() > 0))
						appendValue(writer, TYPE.STRING, zipcode_value);
					else appendValue(writer, TYPE.STRING, "");
					if ((country_value != null) && (country_value.length() > 0))
						appendValue(writer, TYPE.STRING, country_value);
					else appendValue(writer, TYPE.STRING, "");
					
					// Stopping at the third exported address keeps later entries from adding cells
					// beyond the header's three address groups.
					if (address_count == 3) break;
				}
			}
			// Keep the following columns aligned when fewer than three addresses were written
			for (; address_count < 3; address_count++) {
				// Example: with one exported address, address_count starts at 1. The loop pads two
				// more groups of six, writing twelve empty cells before the nickname.
				for (int column = 0; column < 6; column++) {
					appendValue(writer, TYPE.STRING, "");
				}
			}
			
			// Nickname
			if (card.mNormalizedFields.get(10).size() > 0) {
				// Only the first nickname entry and, below, the first note entry are exported;
				// later entries of either kind are dropped in this layout.
				for (CardFieldModel field : card.mNormalizedFields.get(10)) {
					nickName = field.mValue;
					break;
				}
			}			
			appendValue(writer, TYPE.STRING, nickName);

			// Notes
			notes_gmail = "";
			if (card.mNormalizedFields.get(12).size() > 0) {
				for (CardFieldModel field : card.mNormalizedFields.get(12)) {
					notes_gmail = field.mValue;
					break;
				}
			}
			appendValue(writer, TYPE.STRING, notes_gmail);
			
			// An IOException from this line break or from the header write returns false. Failures
			// inside appendValue are only printed, and the row goes on.
			writer.append('\n');
		} catch (IOException e) {
            e.printStackTrace();
            return false;
        }
		
		return true;
	}
	
	/**
	 * Writes one row in the 40-column FORMAT.OUTLOOK layout; its header names come from string
	 * resources, and its lines end with "\r\n". Each kind of value has a fixed number of columns,
	 * and values beyond that become labeled lines in the notes text in the last cell. All cells go
	 * through appendValueByLocal, which catches its own I/O errors, and the method returns true on
	 * every path.
	 */
	private static boolean exportCSVForOutlook(Context context, Writer writer, CardModel card, int nCount) {		
		
		String LastName = "";
		String FirstName = "";
		String MiddleName = "";
		String Suffix = "";
		String organization = "";
		String department = "";
		String jobTitle = "";
		String mobile = "";
		String client_main = "";
		String home = "";
		String home2 = "";
		String work = "";
		String work2 = "";
		String homefax = "";
		String workfax = "";
		String pager = "";
		String other = "";
		String emailaddress1 = "";
		String emailaddress2 = "";
		String emailaddress3 = "";
		String homepage = "";
		String businessstreet = "";
		String businesscity = "";
		String businessstate = "";
		String businesszipcode = "";
		String businesscountry = "";
		String homestreet = "";
		String homecity = "";
		String homestate = "";
		String homezipcode = "";
		String homecountry = "";
		String otherstreet = "";
		String othercity = "";
		String otherstate = "";
		String otherzipcode = "";
		String othercountry = "";
		String birthday = "";
		String anniversary = "";
		String notes = "";
		String notes_gmail = "";		
		
		// The header has 40 titles, each written with appendValueByTitle and followed by a comma;
		// the last title is followed by "\r\n" instead. Their order must match the
		// appendValueByLocal calls below: names, organization, three five-field addresses, ten
		// phones, three e-mails, web page, two dates, categories and note.
		if (nCount == 1) {					
			// Header
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_name_first)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_name_middle)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_name_last)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_name_suffix)); appendValueBySeparator(writer, ",");			
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_org_company)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_org_department)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_org_job_title)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_address_work_street)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_address_work_city)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_address_work_state)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_address_work_postal_code)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_address_work_country)); appendValueBySeparator(writer, ",");							
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_address_home_street)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_address_home_city)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_address_home_state)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_address_home_postal_code)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_address_home_country)); appendValueBySeparator(writer, ",");				
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_address_other_street)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_address_other_city)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_address_other_state)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_address_other_postal_code)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_address_other_country)); appendValueBySeparator(writer, ",");				
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_phone_work_fax)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_phone_work)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_phone_work2)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_phone_home_fax)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_phone_home)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_phone_home2)); appendValueBySeparator(writer, ",");			
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_phone_pager)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_phone_main)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_phone_mobile)); appendValueBySeparator(writer, ",");				
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_phone_other)); appendValueBySeparator(writer, ",");				
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_email_address)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_email_address2)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_email_address3)); appendValueBySeparator(writer, ",");			
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_web)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_date_birthday)); appendValueBySeparator(writer, ",");
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_date_anniversary)); appendValueBySeparator(writer, ",");			
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_categories)); appendValueBySeparator(writer, ",");				
			appendValueByTitle(writer, context.getResources().getString(R.string.Data_outlook_field_note));				
			appendValueBySeparator(writer, "\r\n");
		}
		
		// Name
		if (card.mNormalizedFields.get(0).size() > 0) {
			// The first name entry fills the four name cells; its prefix and phonetic parts are
			// not exported. Each later entry adds one line per non-empty part to notes, such as
			// "First : " or "Middle : " followed by the value. These lines end with "\r\n", while
			// other note lines in this method end with "\n".
			boolean nameFirst = true;
			for (CardFieldModel field : card.mNormalizedFields.get(0)) {
				if (nameFirst) {
					nameFirst = false;
					// First Name
					FirstName = field.mData[1];
					// Last Name
					LastName = field.mData[3];
					// Middle Name
					MiddleName = field.mData[2];
					// Suffix
					Suffix = field.mData[4];
				} else {						
					String src = "";
					if ((field.mData[1] != null) && (field.mData[1].length() > 0)) {
						src = "First : " + field.mData[1] + "\r\n";
						notes += src;							
					}
					if ((field.mData[3] != null) && (field.mData[3].length() > 0)) {
						src = "Last : " + field.mData[3] + "\r\n";
						notes += src;
					}
					if ((field.mData[5] != null) && (field.mData[5].length() > 0)) {
						src = "First Phonetic : " + field.mData[5] + "\r\n";
						notes += src;
					}
					if ((field.mData[7] != null) && (field.mData[7].length() > 0)) {
						src = "Last Phonetic : " + field.mData[7] + "\r\n";
						notes += src;
					}
					if ((field.mData[2] != null) && (field.mData[2].length() > 0)) {
						src = "Middle : " + field.mData[2] + "\r\n";
						notes += src;
					}
					if ((field.mData[0] != null) && (field.mData[0].length() > 0)) {
						src = "Prefix : " + field.mData[0] + "\r\n";
						notes += src;
					}
					if ((field.mData[4] != null) && (field.mData[4].length() > 0)) {
						src = "Suffix : " + field.mData[4] + "\r\n";
						notes += src;
					}
				}
			}
		}
		
		// The four name cells follow the header order first, middle, last, suffix. With no name
		// entries, all four are empty.
		appendValueByLocal(writer, TYPE.STRING, FirstName);
		appendValueByLocal(writer, TYPE.STRING, MiddleName);
		appendValueByLocal(writer, TYPE.STRING, LastName);
		appendValueByLocal(writer, TYPE.STRING, Suffix);
			
		
		// Organization
		if (card.mNormalizedFields.get(3).size() > 0) {

			// The same first-entry rule applies to organizations. The first entry fills company,
			// department and job title. Every later entry adds "Company : ", "Company Phonetic :
			// ", "Job Title : " and "Department : " lines for its non-empty parts.
			boolean orgFirst = true;
			for (CardFieldModel field : card.mNormalizedFields.get(3)) {
				
				if (orgFirst) {
					orgFirst = false;
					organization = field.mData[1];
					jobTitle = field.mData[6];
					department = field.mData[4];	
				} else {
					String companyStr = "";						
					if ((field.mData[1] != null) && (field.mData[1].length() > 0)) {
						companyStr = "Company : " + field.mData[1] + "\n";
						notes += companyStr;							
					}
					if ((field.mData[2] != null) && (field.mData[2].length() > 0)) {
						companyStr = "Company Phonetic : " + field.mData[2] + "\n";
						notes += companyStr;
					}
					if ((field.mData[6] != null) && (field.mData[6].length() > 0)) {
						companyStr = "Job Title : " + field.mData[6] + "\n";
						notes += companyStr;
					}
					if ((field.mData[4] != null) && (field.mData[4].length() > 0)) {
						companyStr = "Department : " + field.mData[4] + "\n";
						notes += companyStr;				
					}
				}
			}
		}
		
		// Written as company, department, job title to match the header, which differs from the
		// order the fields are read.
		appendValueByLocal(writer, TYPE.STRING, organization);
		appendValueByLocal(writer, TYPE.STRING, department);
		appendValueByLocal(writer, TYPE.STRING, jobTitle);
		
		// Address
		if (card.mNormalizedFields.get(4).size() > 0) {

			boolean addrWorkExport = false;
			boolean addrHomeExport = false;
			boolean addrOtherExport = false;
			
			for (CardFieldModel field : card.mNormalizedFields.get(4)) {
				
				// tempdata copies address parts mData[0] to mData[5]. The first address of subtype
				// 301, 302 or 303 fills its five business, home or other columns. Each later
				// address of the same subtype is formatted by AddressUtil.getFullAddress, which
				// also receives mData[5] and mData[7] as an integer or -1 when empty, and added to
				// notes with its type label. Other subtypes are not exported.
				String[] tempdata = { " ", " ", " ", " ", " ", " " };										
				tempdata[0] = field.mData[0];
				tempdata[1] = field.mData[1];
				tempdata[2] = field.mData[2];
				tempdata[3] = field.mData[3];
				tempdata[4] = field.mData[4];
				tempdata[5] = field.mData[5];
				
				if (field.mSubtype == 301) {
					if (addrWorkExport == false) {
						businessstreet = tempdata[0];
						businesscity = tempdata[1];
						businessstate = tempdata[2];
						businesszipcode = tempdata[3];
						businesscountry = tempdata[4];
						addrWorkExport = true;
					} else  {
						String strAddress = AddressUtil.getFullAddress(tempdata[0],
								tempdata[1], tempdata[2], tempdata[3], tempdata[4], tempdata[5],
								(field.mData[7].length() > 0) ? Integer.valueOf(field.mData[7]) : -1, -1, (short) 1033, true);
						if ((strAddress != null) && (strAddress.length() > 0)) {
							notes += "Address (Work) : " + strAddress + "\n";
						}
					}							
				} else if (field.mSubtype == 302) {

					if (addrHomeExport == false) {
						homestreet = tempdata[0];
						homecity = tempdata[1];
						homestate = tempdata[2];
						homezipcode = tempdata[3];
						homecountry = tempdata[4];
						addrHomeExport = true;
					} else {
						String strAddress = AddressUtil.getFullAddress(tempdata[0],
								tempdata[1], tempdata[2], tempdata[3], tempdata[4], tempdata[5],
								(field.mData[7].length() > 0) ? Integer.valueOf(field.mData[7]) : -1, -1, (short) 1033, true);
						if ((strAddress != null) && (strAddress.length() > 0)) {
							 notes += "Address (Home) : " + strAddress + "\n";
						}
					}						
				} else if (field.mSubtype == 303) {

					if (addrOtherExport == false) {
						otherstreet = tempdata[0];
						othercity = tempdata[1];
						otherstate = tempdata[2];
						otherzipcode = tempdata[3];
						othercountry = tempdata[4];
						addrOtherExport = true;
					} else  {
						String strAddress = AddressUtil.getFullAddress(tempdata[0],
								tempdata[1], tempdata[2], tempdata[3], tempdata[4], tempdata[5],
								(field.mData[7].length() > 0) ? Integer.valueOf(field.mData[7]) : -1, -1, (short) 1033, true);
						if ((strAddress != null) && (strAddress.length() > 0)) {
							notes += "Address (Other) : " + strAddress + "\n";
						}
					}						
				}					
			}
		}
		
		// Fifteen address cells follow, in the header's order: business, home, then other, each as
		// street, city, region, postal code, country.
		appendValueByLocal(writer, TYPE.STRING, businessstreet);
		appendValueByLocal(writer, TYPE.STRING, businesscity);
		appendValueByLocal(writer, TYPE.STRING, businessstate);
		appendValueByLocal(writer, TYPE.STRING, businesszipcode);
		appendValueByLocal(writer, TYPE.STRING, businesscountry);
		appendValueByLocal(writer, TYPE.STRING, homestreet);
		appendValueByLocal(writer, TYPE.STRING, homecity);
		appendValueByLocal(writer, TYPE.STRING, homestate);
		appendValueByLocal(writer, TYPE.STRING, homezipcode);
		appendValueByLocal(writer, TYPE.STRING, homecountry);
		appendValueByLocal(writer, TYPE.STRING, otherstreet);
		appendValueByLocal(writer, TYPE.STRING, othercity);
		appendValueByLocal(writer, TYPE.STRING, otherstate);
		appendValueByLocal(writer, TYPE.STRING, otherzipcode);
		appendValueByLocal(writer, TYPE.STRING, othercountry);					
		
		// Phone
		if (card.mNormalizedFields.get(1).size() > 0) {
			// Every listed phone subtype has one column, except work (601) and home (602), which
			// have two. Example: three work numbers fill work, then work2, and the third becomes
			// "Phone (Work) : " plus the number in notes. Subtypes 605 and 611 have no column and
			// always go to notes. Entries with empty values are skipped.
			for (CardFieldModel field : card.mNormalizedFields.get(1)) {
				if ((field.mValue != null) && (field.mValue.length() > 0)) {
					switch (field.mSubtype) {
					case 601:
						if (work.length() == 0) {
							work = field.mValue;
						} else if (work2.length() == 0) {
							work2 = field.mValue;
						} else {
							notes += "Phone (Work) : " + field.mValue + "\n";
						}
						break;
					case 602:
						if (home.length() == 0) {
							home = field.mValue;
						} else if (home2.length() == 0) {
							home2 = field.mValue;
						} else { 
							notes += "Phone (Home) : " + field.mValue + "\n";
						}
						break;
					case 603:
						if (mobile.length() == 0) {
							mobile = field.mValue;
						} else {
							 notes += "Phone (Mobile) : " + field.mValue + "\n";
						}
						break;
					case 604:
						if (client_main.length() == 0) {
							client_main = field.mValue;
						} else {
							 notes += "Phone (Main) : " + field.mValue + "\n";
						}
						break;
					case 605:
						notes += "Phone (iPhone) : " + field.mValue + "\n";
						break;
					case 606:
						if (pager.length() == 0) {
							pager = field.mValue;
						} else {
							notes += "Phone (Pager) : " + field.mValue + "\n";
						}
						break;
					case 607:
						if (workfax.length() == 0) {
							workfax = field.mValue;
						} else {
							notes += "Phone (Work Fax) : " + field.mValue + "\n";
						}
						break;
					case 608:
						if (homefax.length() == 0) {
							homefax = field.mValue;
						} else {
							notes += "Phone (Home Fax) : " + field.mValue + "\n";
						}
						break;
					case 609:
						if (other.length() == 0) {
							other = field.mValue;
						} else {
							notes += "Phone (Other) : " + field.mValue + "\n";
						}
						break;
					case 611:
						notes += "Phone (Google Voice) : " + field.mValue + "\n";
						break;
					}
				}
			}
		}

		// The write order follows the header: work fax, work, work 2, home fax, home, home 2,
		// pager, main, mobile, other.
		appendValueByLocal(writer, TYPE.STRING, workfax);
		appendValueByLocal(writer, TYPE.STRING, work);
		appendValueByLocal(writer, TYPE.STRING, work2);
		appendValueByLocal(writer, TYPE.STRING, homefax);
		appendValueByLocal(writer, TYPE.STRING, home);
		appendValueByLocal(writer, TYPE.STRING, home2);				
		appendValueByLocal(writer, TYPE.STRING, pager);
		appendValueByLocal(writer, TYPE.STRING, client_main);
		appendValueByLocal(writer, TYPE.STRING, mobile);
		appendValueByLocal(writer, TYPE.STRING, other);						
		
		// Email: the first three addresses of any type fill the three columns
		if (card.mNormalizedFields.get(2).size() > 0) {
			for (CardFieldModel field : card.mNormalizedFields.get(2)) {
				switch (field.mSubtype) {
				case 701:
					if ((field.mValue != null) && (field.mValue.length() > 0)) {
						if (emailaddress1.length() == 0) {
							emailaddress1 = field.mValue;
						} else if (emailaddress2.length() == 0) {
							emailaddress2 = field.mValue;
						} else if (emailaddress3.length() == 0) {
							emailaddress3 = field.mValue;
						} else {
							// Once all three columns are taken, further addresses go to notes
							// under their own subtype's label. E-mail entries with other subtypes
							// or empty values are skipped.
							notes += "Email (Work) : " + field.mValue + "\n";								
						}
					}
					break;
				case 702:
					if ((field.mValue != null) && (field.mValue.length() > 0)) {
						if (emailaddress1.length() == 0) {
							emailaddress1 = field.mValue;
						} else if (emailaddress2.length() == 0) {
							emailaddress2 = field.mValue;
						} else if (emailaddress3.length() == 0) {
							emailaddress3 = field.mValue;
						} else {
							notes += "Email (Home) : " + field.mValue + "\n";								
						}
					}
					break;
				case 703:
					if ((field.mValue != null) && (field.mValue.length() > 0)) {
						if (emailaddress1.length() == 0) {
							emailaddress1 = field.mValue;
						} else if (emailaddress2.length() == 0) {
							emailaddress2 = field.mValue;
						} else if (emailaddress3.length() == 0) {
							emailaddress3 = field.mValue;
						} else {
							notes += "Email (Other) : " + field.mValue + "\n";								
						}
					}
					break;
				}
			}
		}
		appendValueByLocal(writer, TYPE.STRING, emailaddress1);
		appendValueByLocal(writer, TYPE.STRING, emailaddress2);
		appendValueByLocal(writer, TYPE.STRING, emailaddress3);

		// URL
		if (card.mNormalizedFields.get(5).size() > 0) {
			// Only subtype 801 can fill the single web page column, and urlFirst flips only on
			// that subtype. The first homepage entry therefore wins even when other URL kinds come
			// before it. Every other listed URL subtype goes to notes with its own label.
			boolean urlFirst = true;
			for (CardFieldModel field : card.mNormalizedFields.get(5)) {
				if ((field.mValue != null) && (field.mValue.length() > 0)) {
					switch (field.mSubtype) {
					case 801:
						if (urlFirst) {
							urlFirst = false;
							homepage = field.mValue;
						} else {
							notes += "URL (Homepage) : " + field.mValue + "\n";
						}
						break;
					case 802:
						notes += "URL (Work) : " + field.mValue + "\n";
						break;
					case 803:
						notes += "URL (Home) : " + field.mValue + "\n";
						break;
					case 804:
						notes += "URL (Other) : " + field.mValue + "\n";
						break;
					case 809:
						notes += "URL (Blog) : " + field.mValue + "\n";
						break;
					case 810:
						notes += "URL (Profile) : " + field.mValue + "\n";
						break;
					}
				}
			}				
		}			
		appendValueByLocal(writer, TYPE.STRING, homepage);
		
		// Birthday
		if (card.mNormalizedFields.get(8).size() > 0) {
			// Each non-empty birthday overwrites the previous one, so the last one wins. The value
			// is cut only at the first space, so "1990-04-12 08:30:00" becomes "1990-04-12". A
			// value joined with 'T' stays whole here, unlike the FORMAT.GMAIL path.
			for (CardFieldModel field : card.mNormalizedFields.get(8)) {
				if ((field.mValue != null) && (field.mValue.length() > 0)) {						
					birthday = field.mValue;																								
					String[] splitString = field.mValue.split(" ");
					if ((splitString != null) && (splitString.length > 0)) {
						 birthday = splitString[0];							 
						 birthday = birthday.trim();
					}
				}										
			}
		}
		// Event
		if (card.mNormalizedFields.get(9).size() > 0) {
			
			for (CardFieldModel field : card.mNormalizedFields.get(9)) {
				String date_value = "";					
				if ((field.mValue != null) && (field.mValue.length() > 0)) {
					date_value = field.mValue;
					
					String[] splitString = field.mValue.split(" ");
					if ((splitString != null) && (splitString.length > 0)) {
						date_value = splitString[0];
						date_value = date_value.trim();
					}
				}
				// The first anniversary (1002) fills its column. Later anniversaries and every
				// other date (1003) go to notes using the full field.mValue rather than the
				// trimmed date, so any time part stays in the note.
				switch (field.mSubtype) {
				case 1002:
					if ((date_value != null) && (date_value.length() > 0)) {							
						if (anniversary.length() == 0) {								
							anniversary = date_value;
						} else {
							notes += "Date (Anniversary) : " + field.mValue + "\n";
						}
					}
					break;
				case 1003:
					if ((date_value != null) && (date_value.length() > 0)) {
						notes += "Date (Other) : " + field.mValue + "\n";
					}
					break;
				}
			}				
		}
		
		// Both dates pass through appendValueByLocal's DATE branch. It reformats a value that
		// parses with its month-first output pattern and otherwise writes the raw text.
		appendValueByLocal(writer, TYPE.DATE, birthday);
		appendValueByLocal(writer, TYPE.DATE, anniversary);
		
		// This layout has no nickname column. The first nickname entry becomes a "Nickname : "
		// line in notes, and later entries are dropped.
		if (card.mNormalizedFields.get(10).size() > 0) {
			for (CardFieldModel field : card.mNormalizedFields.get(10)) {
				notes += "Nickname : " + field.mValue + "\n";
				break;
			}
		}
		
		// Categories are the card's group names joined with ';'. The four built-in groups, matched
		// by GUID, are left out: ALL, UNFILED, FAVORITES and UNVERIFIED. Example: groups Clients,
		// the FAVORITES group and Vendors give "Clients;Vendors".
		String strCat = "";
		if (card.mGroups.size() > 0) {
			for (CategoryModel category: card.mGroups) {
				if ((!category.mGUID.equals(Global.DEFAULT_UUID.ALL)) && (!category.mGUID.equals(Global.DEFAULT_UUID.UNFILED))) {
					if ((!category.mGUID.equals(Global.DEFAULT_UUID.FAVORITES)) && (!category.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED))) {
						if (strCat.length() > 0) strCat += ";";
						strCat += category.mName;
					}
				}
			}
		}
		appendValueByLocal(writer, TYPE.STRING, strCat);
		
		// Notes
		notes_gmail = "";
		// The first note entry is appended after all the overflow lines built above. The final
		// cell therefore reads overflow first, then the card's own note.
		if (card.mNormalizedFields.get(12).size() > 0) {
			for (CardFieldModel field : card.mNormalizedFields.get(12)) {
				notes_gmail = field.mValue;
				break;
			}
		}
		
		notes += notes_gmail;			
		
		appendValueByLocal(writer, TYPE.STRING, notes);
		// The last appendValueByLocal call already wrote a comma. Each data row therefore ends
		// with ",\r\n", while the header ends with the last title and "\r\n".
		appendValueBySeparator(writer, "\r\n");			
		
		return true;
	}
	
	/**
	 * Writes one row in the 49-column layout shared by FORMAT.IWORKS, FORMAT.UTF8 and
	 * FORMAT.EXCEL2003. Each kind of value has fixed columns, and extra values of a kind are added
	 * to a notes string. That string fills the final Note cell, followed by the card's first note
	 * entry. Returns false only when the header or line-break write throws, because appendValue
	 * handles its own write errors.
	 */
	private static boolean exportCSVForIWorks(Context context, Writer writer, CardModel card, int nCount) {
		String LastName = "";
		String FirstName = "";
		String MiddleName = "";
		String LastNamePhonetic = "";
		String FirstNamePhonetic = "";
		String Prefix = "";
		String Suffix = "";
		String organization = "";
		String organizationPhonetic = "";
		String jobTitle = "";
		String department = "";
		String mobile = "";
		String iphone = "";
		String home = "";
		String home2 = "";
		String work = "";
		String work2 = "";
		String main = "";
		String homefax = "";
		String workfax = "";
		String pager = "";
		String other = "";
		String gvoice = "";
		String homeemail = "";
		String workemail = "";
		String otheremail = "";
		String homepage = "";
		String homeurl = "";
		String workurl = "";
		String otherurl = "";
		String blogurl = "";
		String profileurl = "";
		String imMSN = "";
		String imSkype = "";
		String imQQ = "";
		String imYAHOO = "";
		String imICQ = "";
		String imGoogleTalk = "";
		String imJabber = "";
		String imAim = "";
		String workAddress = "";
		String homeAddress = "";
		String otherAddress = "";
		String nickName = "";
		String notes = "";				
		String birthday = "";
		String anniversary = "";
		String otherdate = "";
		
		try {
			// The 49 quoted names must stay in the same order as the appendValue calls below.
			// Dates run anniversary, birthday, other, and addresses run home, work, other, which
			// differs from the order the fields are read.
			if (nCount == 1) {
				// Header
				writer.append("\"Last\",\"First\",\"First Phonetic\",\"Last Phonetic\",\"Middle\",\"Prefix\",\"Suffix\",\"Company\",\"Company Phonetic\",\"Job Title\",\"Department\",\"Phone (Mobile)\",\"Phone (iPhone)\",\"Phone (Home) 0\",\"Phone (Home) 1\",\"Phone (Work) 0\",\"Phone (Work) 1\",\"Phone (Main)\",\"Phone (Home Fax)\",\"Phone (Work Fax)\",\"Phone (Pager)\",\"Phone (Other)\",\"Phone (Google Voice)\",\"Email (Home)\",\"Email (Work)\",\"Email (Other)\",\"URL (Homepage)\",\"URL (Home)\",\"URL (Work)\",\"URL (Other)\",\"URL (Blog)\",\"URL (Profile)\",\"InstantMessage (MSN)\",\"InstantMessage (Skype)\",\"InstantMessage (QQ)\",\"InstantMessage (Yahoo)\",\"InstantMessage (ICQ)\",\"InstantMessage (Google Talk)\",\"InstantMessage (Jabber)\",\"InstantMessage (AIM)\",\"Date (Anniversary)\",\"Date (Birthday)\",\"Date (Other)\",\"Address (Home)\",\"Address (Work)\",\"Address (Other)\",\"UnifiedBusinessNo\",\"NickName\",\"Note\"");
				writer.append('\n');				
			}			
			
			// Name
			if (card.mNormalizedFields.get(0).size() > 0) {
				// Only the first name entry is read, filling all seven name cells. Later entries
				// are dropped in this layout rather than moved to notes.
				for (CardFieldModel field : card.mNormalizedFields.get(0)) {
					// First Name
					FirstName = field.mData[1];
					// First Phonetic Name
					FirstNamePhonetic = field.mData[5];
					// Last Name
					LastName = field.mData[3];
					// Last Phonetic Name
					LastNamePhonetic = field.mData[7];
					// Middle Name
					MiddleName = field.mData[2];
					// Prefix
					Prefix = field.mData[0];
					// Suffix
					Suffix = field.mData[4];
					break;
				}
			}
			
			// Written last name first, matching the header: last, first, the two phonetic names,
			// middle, prefix, suffix.
			appendValue(writer, TYPE.STRING, LastName);
			appendValue(writer, TYPE.STRING, FirstName);
			appendValue(writer, TYPE.STRING, FirstNamePhonetic);
			appendValue(writer, TYPE.STRING, LastNamePhonetic);
			appendValue(writer, TYPE.STRING, MiddleName);
			appendValue(writer, TYPE.STRING, Prefix);
			appendValue(writer, TYPE.STRING, Suffix);			
			
			// Organization
			if (card.mNormalizedFields.get(3).size() > 0) {
				for (CardFieldModel field : card.mNormalizedFields.get(3)) {
					organization = field.mData[1];
					organizationPhonetic = field.mData[2];
					jobTitle = field.mData[6];
					department = field.mData[4];
					break;
				}
			}
			
			appendValue(writer, TYPE.STRING, organization);
			appendValue(writer, TYPE.STRING, organizationPhonetic);
			appendValue(writer, TYPE.STRING, jobTitle);
			appendValue(writer, TYPE.STRING, department);
			
			// Phone
			if (card.mNormalizedFields.get(1).size() > 0) {
				// Work (601) and home (602) numbers get two columns each, and every other listed
				// subtype gets one. Overflow becomes a "Phone(kind) : " line in notes ending with
				// "\n". Example: two mobile numbers put the first in the mobile cell and the
				// second in notes. Entries with empty values are skipped.
				for (CardFieldModel field : card.mNormalizedFields.get(1)) {
					if ((field.mValue != null) && (field.mValue.length() > 0)) {
						switch (field.mSubtype) {
						case 601:
							if (work.length() == 0) {
								work = field.mValue;
							} else if (work2.length() == 0) {
								work2 = field.mValue;
							} else {
								notes += "Phone(Work) : " + field.mValue + "\n";
							}
							break;
						case 602:
							if (home.length() == 0) {
								home = field.mValue;
							} else if (home2.length() == 0) {
								home2 = field.mValue;
							} else {
								notes += "Phone(Home) : " + field.mValue + "\n";
							}
							break;
						case 603:
							if (mobile.length() == 0) {
								mobile = field.mValue;
							} else {
								notes += "Phone(Mobile) : " + field.mValue + "\n";
							}
							break;
						case 604:
							if (main.length() == 0) {
								main = field.mValue;
							} else {
								notes += "Phone(Main) : " + field.mValue + "\n";
							}
							break;					
						case 605:
							if (iphone.length() == 0) {
								iphone = field.mValue;
							} else {
								notes += "Phone(iPhone) : " + field.mValue + "\n";
							}							
							break;
						case 606:
							if (pager.length() == 0) {
								pager = field.mValue;
							} else {
								notes += "Phone(Pager) : " + field.mValue + "\n";
							}							
							break;
						case 607:
							if (workfax.length() == 0) {
								workfax = field.mValue;
							} else {
								notes += "Phone(WorkFax) : " + field.mValue + "\n";
							}							
							break;
						case 608:
							if (homefax.length() == 0) {
								homefax = field.mValue;
							} else {
								notes += "Phone(HomeFax) : " + field.mValue + "\n";
							}							
							break;
						case 609:
							if (other.length() == 0) {
								other = field.mValue;
							} else {
								notes += "Phone(Other) : " + field.mValue + "\n";
							}							
							break;
						case 611:
							if (gvoice.length() == 0) {
								gvoice = field.mValue;
							} else {
								notes += "Phone(Google Voice) : " + field.mValue + "\n";
							}							
							break;						
						}
					}
				}				
			}
			
			// The twelve phone cells follow the header: mobile, iPhone, home 0 and 1, work 0 and
			// 1, main, home fax, work fax, pager, other, then subtype 611.
			appendValue(writer, TYPE.STRING, mobile);
			appendValue(writer, TYPE.STRING, iphone);
			appendValue(writer, TYPE.STRING, home);
			appendValue(writer, TYPE.STRING, home2);
			appendValue(writer, TYPE.STRING, work);
			appendValue(writer, TYPE.STRING, work2);
			appendValue(writer, TYPE.STRING, main);
			appendValue(writer, TYPE.STRING, homefax);
			appendValue(writer, TYPE.STRING, workfax);
			appendValue(writer, TYPE.STRING, pager);
			appendValue(writer, TYPE.STRING, other);
			appendValue(writer, TYPE.STRING, gvoice);
			
			// Email
			if (card.mNormalizedFields.get(2).size() > 0) {
				// E-mail subtypes 701, 702 and 703 each fill one column with their first non-empty
				// value. Any later value of the same subtype is added to notes after its label.
				for (CardFieldModel field : card.mNormalizedFields.get(2)) {
					if ((field.mValue != null) && (field.mValue.length() > 0)) {
						switch (field.mSubtype) {
						case 701:
							if (workemail.length() == 0) {
								workemail = field.mValue;
							} else {
								notes += "Email(Work) : " + field.mValue;
							}
							break;
						case 702:
							if (homeemail.length() == 0) {
								homeemail = field.mValue;
							} else {
								notes += "Email(Home) : " + field.mValue;
							}
							break;
						case 703:
							if (otheremail.length() == 0) {
								otheremail = field.mValue;
							} else {
								notes += "Email(Other) : " + field.mValue;
							}
							break;
						}
					}
				}
			}
			
			// Read in work, home, other subtype order but written home, work, other to match the
			// header.
			appendValue(writer, TYPE.STRING, homeemail);
			appendValue(writer, TYPE.STRING, workemail);
			appendValue(writer, TYPE.STRING, otheremail);
			
			// URL
			if (card.mNormalizedFields.get(5).size() > 0) {
				// Six URL subtypes each have a column filled by their first value. Subtypes 805 to
				// 808 have no column and always go to notes under their own labels. Each column
				// starts empty, so the += here acts as a plain assignment.
				for (CardFieldModel field : card.mNormalizedFields.get(5)) {
					if ((field.mValue != null) && (field.mValue.length() > 0)) {
						switch (field.mSubtype) {
						case 801:
							if (homepage.length() == 0) {
								homepage += field.mValue;
							} else {
								notes += "URL(Homepage) : " + field.mValue;
							}
							
							break;
						case 802:
							if (workurl.length() == 0) {
								workurl += field.mValue;
							} else {
								notes += "URL(Work) : " + field.mValue;
							}
							
							break;
						case 803:
							if (homeurl.length() == 0) {
								homeurl += field.mValue;
							} else {
								notes += "URL(Home) : " + field.mValue;
							}
							
							break;
						case 804:
							if (otherurl.length() == 0) {
								otherurl += field.mValue;
							} else {
								notes += "URL(Other) : " + field.mValue;
							}
							
							break;
						case 805:
							notes += "URL(Facebook) : " + field.mValue;
							break;
						case 806:
							notes += "URL(Twitter) : " + field.mValue;
							break;
						case 807:
							notes += "URL(Plurk) : " + field.mValue;
							break;
						case 808:
							notes += "URL(Linkedin) : " + field.mValue;
							break;
						case 809:
							if (blogurl.length() == 0) {
								blogurl += field.mValue;
							} else {
								notes += "URL(Blog) : " + field.mValue;
							}
							
							break;
						case 810:
							if (profileurl.length() == 0) {
								profileurl += field.mValue;
							} else {
								notes += "URL(Profile) : " + field.mValue;
							}
							
							break;
						}
					}
				}
			}
			
			appendValue(writer, TYPE.STRING, homepage);
			appendValue(writer, TYPE.STRING, homeurl);
			appendValue(writer, TYPE.STRING, workurl);
			appendValue(writer, TYPE.STRING, otherurl);
			appendValue(writer, TYPE.STRING, blogurl);
			appendValue(writer, TYPE.STRING, profileurl);
			
			// Instant Messenger
			if (card.mNormalizedFields.get(6).size() > 0) {
				// Each messenger subtype from 901 to 908 maps to one column, and a second entry of
				// the same subtype goes to notes. Entries with empty values are skipped.
				for (CardFieldModel field : card.mNormalizedFields.get(6)) {
					if ((field.mValue != null) && (field.mValue.length() > 0)) {
						switch (field.mSubtype) {
						case 901:
							if (imSkype.length() == 0) {
								imSkype = field.mValue;
							} else {
								notes += "InstantMessage(Skype) : " + field.mValue;								
							}							
							break;
						case 902:
							if (imMSN.length() == 0) {
								imMSN = field.mValue;
							} else {
								notes += "InstantMessage(MSN) : " + field.mValue;								
							}							
							break;
						case 903:
							if (imYAHOO.length() == 0) {
								imYAHOO = field.mValue;
							} else {								
								notes += "InstantMessage(Yahoo) : " + field.mValue;
							}							
							break;
						case 904:
							if (imICQ.length() == 0) {
								imICQ = field.mValue;
							} else {
								notes += "InstantMessage(ICQ) : " + field.mValue;
							}							
							break;
						case 905:
							if (imQQ.length() == 0) {
								imQQ = field.mValue;
							} else {
								notes += "InstantMessage(QQ) : " + field.mValue;
							}							
							break;
						case 906:
							if (imJabber.length() == 0) {
								imJabber = field.mValue;
							} else {
								notes += "InstantMessage(Jabber) : " + field.mValue;
							}							
							break;
						case 907:
							if (imGoogleTalk.length() == 0) {
								imGoogleTalk = field.mValue;
							} else {
								notes += "InstantMessage(Google Talk) : " + field.mValue;								
							}							
							break;
						case 908:
							if (imAim.length() == 0) {
								imAim = field.mValue;
							} else {
								notes += "InstantMessage(Aim) : " + field.mValue;
							}							
							break;
						}
					}
				}				
			}
			
			// The eight messenger cells are written in the header's order, which differs from the
			// subtype order in the switch above.
			appendValue(writer, TYPE.STRING, imMSN);
			appendValue(writer, TYPE.STRING, imSkype);
			appendValue(writer, TYPE.STRING, imQQ);
			appendValue(writer, TYPE.STRING, imYAHOO);
			appendValue(writer, TYPE.STRING, imICQ);
			appendValue(writer, TYPE.STRING, imGoogleTalk);
			appendValue(writer, TYPE.STRING, imJabber);
			appendValue(writer, TYPE.STRING, imAim);
			
			// Date
			if (card.mNormalizedFields.get(8).size() > 0) {
				// Birthday values are cut at the first space. The first non-empty one fills the
				// birthday cell, and later ones go to notes as "Date(Birthday) : " with the
				// trimmed value.
				for (CardFieldModel field : card.mNormalizedFields.get(8)) {
					if ((field.mValue != null) && (field.mValue.length() > 0)) {
						String date_value = field.mValue;
						
						String[] splitString = field.mValue.split(" ");
						if ((splitString != null) && (splitString.length > 0)) {
							date_value = splitString[0];
							date_value = date_value.trim();
						}
						if (birthday.length() == 0) {
							birthday = date_value;
						} else {
							notes += "Date(Birthday) : " + date_value;
						}
					}					
				}				
			}
			
			if (card.mNormalizedFields.get(9).size() > 0) {				
				for (CardFieldModel field : card.mNormalizedFields.get(9)) {
					String date_value = "";										
					if ((field.mValue != null) && (field.mValue.length() > 0)) {
						date_value = field.mValue;
						
						String[] splitString = field.mValue.split(" ");
						if ((splitString != null) && (splitString.length > 0)) {
							date_value = splitString[0];
							date_value = date_value.trim();
						}
					}
					// Anniversary (1002) and other date (1003) each take one column. Extras go to
					// notes with the trimmed date, and events of other subtypes are ignored.
					switch (field.mSubtype) {
					case 1002:
						if ((date_value != null) && (date_value.length() > 0)) {							
							if (anniversary.length() == 0) {								
								anniversary = date_value;
							} else {
								notes += "Date(Anniversary) : " + date_value;
							}
						}
						break;
					case 1003:
						if ((date_value != null) && (date_value.length() > 0)) {
							if (otherdate.length() == 0) {								
								otherdate = date_value;
							} else {
								notes += "Date(Other) : " + date_value;
							}
						}
						break;
					}
				}				
			}
			
			// The three date cells are written anniversary, birthday, other, as in the header.
			appendValue(writer, TYPE.DATE, anniversary);
			appendValue(writer, TYPE.DATE, birthday);
			appendValue(writer, TYPE.DATE, otherdate);
			
			// Address
			if (card.mNormalizedFields.get(4).size() > 0) {
				for (CardFieldModel field : card.mNormalizedFields.get(4)) {					
					
					String[] tempdata = { " ", " ", " ", " ", " ", " " };										
					tempdata[0] = field.mData[0];
					tempdata[1] = field.mData[1];
					tempdata[2] = field.mData[2];
					tempdata[3] = field.mData[3];
					tempdata[4] = field.mData[4];
					tempdata[5] = field.mData[5];
					
					// mData[7] is parsed as an integer when non-empty and passed with the six
					// address parts to AddressUtil.getFullAddress, which builds the single text
					// cell; -1 is passed when the field is empty.
					int address_type = -1;
					if (field.mData[7].length() > 0) {
						address_type = Integer.valueOf(field.mData[7]);
					}
					
					String strAddress = AddressUtil.getFullAddress(	tempdata[0],
															tempdata[1], tempdata[2], tempdata[3], tempdata[4], tempdata[5],
															address_type, -1, (short) 1033, true);
					
					// Each address subtype takes one formatted cell. A null or empty formatted
					// result is skipped entirely, and a second address of the same subtype goes to
					// notes. Subtypes other than 301, 302 and 303 are not exported.
					switch (field.mSubtype) {
					case 301:
						if ((strAddress != null) && (strAddress.length() > 0)) {
							if (workAddress.length() == 0) {
								workAddress = strAddress;								
							} else {
								notes += "Address(Work) : " + strAddress;
							}
						}						
						
						break;
					case 302:
						
						if ((strAddress != null) && (strAddress.length() > 0)) {
							if (homeAddress.length() == 0) {
								homeAddress = strAddress;							
							} else {
								notes += "Address(Home) : " + strAddress;
							}
						}						
						
						break;
					case 303:
						
						if ((strAddress != null) && (strAddress.length() > 0)) {
							if (otherAddress.length() == 0) {
								otherAddress = strAddress;							
							} else {
								notes += "Address(Other) : " + strAddress;
							}
						}						
						
						break;
					}					
				}
			}
			
			// Address cells are written home, work, other to match the header.
			appendValue(writer, TYPE.STRING, homeAddress);
			appendValue(writer, TYPE.STRING, workAddress);
			appendValue(writer, TYPE.STRING, otherAddress);				
			
			// Nickname
			if (card.mNormalizedFields.get(10).size() > 0) {
				for (CardFieldModel field : card.mNormalizedFields.get(10)) {
					nickName = field.mValue;
					break;
				}
			}			
			// UnifiedBusinessNo
			String unifiedBusinessNo = "";
			// The first entry of field list 11 fills the UnifiedBusinessNo column, which is
			// written just before the nickname to match the header order.
			if (card.mNormalizedFields.get(11).size() > 0) {
				for (CardFieldModel field : card.mNormalizedFields.get(11)) {
					unifiedBusinessNo = field.mValue;
					break;
				}
			}
			appendValue(writer, TYPE.STRING, unifiedBusinessNo);
			appendValue(writer, TYPE.STRING, nickName);

			// Notes
			if (card.mNormalizedFields.get(12).size() > 0) {
				// Only the first note entry is appended, after any overflow text gathered above.
				for (CardFieldModel field : card.mNormalizedFields.get(12)) {
					notes += field.mValue;
					break;
				}
			}
			appendValue(writer, TYPE.STRING, notes);
			
			writer.append('\n');
		} catch (IOException e) {
            e.printStackTrace();
            return false;
        }
		
		return true;
	}
	
	/**
	 * Forces the count to 1, so exportCSVForIWorks writes its header line before the card's row.
	 */
	private static boolean exportCSVForExcel(Context context, Writer writer, CardModel card) {
		return exportCSVForIWorks(context, writer, card, 1);
	}
	
	/**
	 * Writes one cell followed by a comma. A STRING value has every double quote doubled and is
	 * wrapped in quotes, so He said "hi" becomes "He said ""hi""". Null or empty text writes only
	 * the comma. A DATE value that StringUtil.isValid accepts is parsed with the pattern
	 * yyyy-MM-dd HH:mm:ss.SSS and rewritten by DateTimeUtil in UTC with the year-first output
	 * pattern. If parsing throws, the raw value is written without quotes. Write errors are
	 * printed and not passed on.
	 */
	private static String appendValue(Writer writer, int type, String value) {
		String ret_str = value;
		String append_str = value;
		switch (type) {
		case TYPE.STRING:
			if ((value != null) && (value.length() > 0)) {
				value = value.replace("\"", "\"\"");
				append_str = "\"" + value + "\"";
			} else {
				append_str = "";
			}
			ret_str = value;
			break;
		case TYPE.DATE:
			if (StringUtil.isValid(value)) {
				try {
					long time_in_milliseconds = DateTimeUtil.convertStringToUnixTime(value, "yyyy-MM-dd HH:mm:ss.SSS");
					String datetime = DateTimeUtil.convertUnixTimeToString(time_in_milliseconds, "'yyyy'-'MM'-'dd'", TimeZone.getTimeZone("UTC"));
					if ((datetime != null) && (datetime.length() > 0)) {
						append_str = "\"" + datetime + "\"";
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			break;
		}
		try {
			if (append_str.length() > 0) writer.append(append_str);
			writer.append(',');
		} catch (IOException e) {
			e.printStackTrace();
		}	
		return ret_str;
	}
	
	/**
	 * Writes a literal separator such as "," or "\r\n", and an empty string writes nothing. The
	 * text is run through UTF8ToASCIIString, but that result only gates the write. The original
	 * string is written whenever the conversion returns non-null, which is every case where it did
	 * not throw.
	 */
	private static void appendValueBySeparator(Writer writer, String value) {
		try {			
			String ascii_value = null;
			String append_str = value;
			if (append_str.length() > 0) {
				ascii_value = UTF8ToASCIIString(append_str);
				if (ascii_value != null) writer.append(append_str);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}	
	
	/**
	 * Writes one quoted header title with no trailing comma, so callers add the separator
	 * themselves. Quotes inside the title are doubled, and a null or empty title writes nothing.
	 * As in appendValueBySeparator, the conversion only decides whether the original quoted title
	 * is written.
	 */
	private static String appendValueByTitle(Writer writer, String value) {
		String ret_str = value;
		try {
			String append_str = "";			
			if ((value != null) && (value.length() > 0)) {
				value = value.replace("\"", "\"\"");
				append_str = "\"" + value + "\"";
				ret_str = value;
			}
			String ascii_value = null;
			if (append_str.length() > 0) {
				ascii_value = UTF8ToASCIIString(append_str);
				if (ascii_value != null) writer.append(append_str);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}	
		return ret_str;
	}
	
	/**
	 * FORMAT.OUTLOOK counterpart of appendValue. STRING cells are quoted the same way, and DATE
	 * cells use the month-first output pattern passed below. The cell text is written only when
	 * UTF8ToASCIIString returns non-null, but the trailing comma is always written. A failed
	 * conversion therefore leaves an empty cell, and the column count stays right.
	 */
	private static String appendValueByLocal(Writer writer, int type, String value) {
		String ret_str = value;
		String append_str = value;
		switch (type) {
		case TYPE.STRING:
			if ((value != null) && (value.length() > 0)) {
				value = value.replace("\"", "\"\"");
				append_str = "\"" + value + "\"";
			} else {
				append_str = "";
			}
			ret_str = value;
			break;
		case TYPE.DATE:
			if (StringUtil.isValid(value)) {
				try {
					long time_in_milliseconds = DateTimeUtil.convertStringToUnixTime(value, "yyyy-MM-dd HH:mm:ss.SSS");
					String datetime = DateTimeUtil.convertUnixTimeToString(time_in_milliseconds, "'MM'/'dd'/'yyyy'", TimeZone.getTimeZone("UTC"));
					if ((datetime != null) && (datetime.length() > 0)) {
						append_str = "\"" + datetime + "\"";
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			break;
		}
		try {
			String ascii_value = null;
			if (append_str.length() > 0) {
				ascii_value = UTF8ToASCIIString(append_str);
				if (ascii_value != null) writer.append(append_str);
			}
			writer.append(',');
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return ret_str;
	}
	
	/**
	 * Encodes the string in a charset picked from the default locale's country and decodes it back
	 * with the same charset. Returns the result, or null if either step throws. TW and HK pick
	 * BIG5, CN picks GBK, JP picks SHIFT-JIS, KR picks EUC-KR, and every other country picks
	 * US-ASCII. compareToIgnoreCase lets "tw" match as well. The mapping must stay in step with
	 * getCharSet.
	 */
	private static String UTF8ToASCIIString(String str) {
		String ret_str = null;
		try {
			String character_code = "US-ASCII";
			String countryCode = Locale.getDefault().getCountry();
			if ((countryCode.compareToIgnoreCase("TW") == 0) || (countryCode.compareToIgnoreCase("HK") == 0)) character_code = "BIG5";
			else if (countryCode.compareToIgnoreCase("CN") == 0) character_code = "GBK";
			else if (countryCode.compareToIgnoreCase("JP") == 0) character_code = "SHIFT-JIS";
			else if (countryCode.compareToIgnoreCase("KR") == 0) character_code = "EUC-KR";			
			str = new String(str.getBytes(character_code), character_code);
			ret_str = str;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret_str;
	}
	
	/**
	 * Returns the charset name for the FORMAT.OUTLOOK file, using the same country mapping as
	 * UTF8ToASCIIString. Example: a default locale with country "HK" gives "BIG5", while country
	 * "FR" matches none of the tests and gives "US-ASCII".
	 */
	private static String getCharSet() {
		String character_code = "US-ASCII";
		String countryCode = Locale.getDefault().getCountry();
		if ((countryCode.compareToIgnoreCase("TW") == 0) || (countryCode.compareToIgnoreCase("HK") == 0)) character_code = "BIG5";
		else if (countryCode.compareToIgnoreCase("CN") == 0) character_code = "GBK";
		else if (countryCode.compareToIgnoreCase("JP") == 0) character_code = "SHIFT-JIS";
		else if (countryCode.compareToIgnoreCase("KR") == 0) character_code = "EUC-KR";
		return character_code;
	}
	
	/**
	 * Uses the same country-to-charset mapping as UTF8ToASCIIString but returns the encoded bytes,
	 * or null when encoding throws.
	 */
	private static byte[] UTF8ToASCII(String str) {
		byte[] ret_str = null;
		try {
			String character_code = "US-ASCII";
			String countryCode = Locale.getDefault().getCountry();
			if ((countryCode.compareToIgnoreCase("TW") == 0) || (countryCode.compareToIgnoreCase("HK") == 0)) character_code = "BIG5";
			else if (countryCode.compareToIgnoreCase("CN") == 0) character_code = "GBK";
			else if (countryCode.compareToIgnoreCase("JP") == 0) character_code = "SHIFT-JIS";
			else if (countryCode.compareToIgnoreCase("KR") == 0) character_code = "EUC-KR";			
			ret_str = str.getBytes(character_code);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret_str;
	}
}
