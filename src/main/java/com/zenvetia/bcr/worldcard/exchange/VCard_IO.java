/*
 * Converts between vCard text and the app's CardModel objects, in both directions. On import, text
 * from a string or a UTF-8 file goes through the library VCardParser into a VDataBuilder, whose
 * VNode list the list-based parserVCard walks property by property to build one CardModel per
 * node; importVCard then stores each card through Card and Sync and posts progress to an optional
 * Handler. On export, exportVCard picks one of two writers; each loads a stored card by GUID and
 * writes one 3.0 vCard to a file. One writer emits typed, item-grouped lines, and the other emits
 * CHARSET markers and an embedded Base64 photo. appendField, isCJKString and the byte-file helpers
 * serve both directions, and photo bytes move between the vCard and the profile image path from
 * ImageManager.
 */
package com.zenvetia.bcr.worldcard.exchange;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.gdata.util.common.util.Base64;
import com.google.gdata.util.common.util.Base64DecoderException;
import com.google.vcard.syncml.pim.PropertyNode;
import com.google.vcard.syncml.pim.VDataBuilder;
import com.google.vcard.syncml.pim.VNode;
import com.google.vcard.syncml.pim.vcard.VCardException;
import com.google.vcard.syncml.pim.vcard.VCardParser;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.utilities.AddressUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.cpn.JNISDK_CPN;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds no per-instance state: every conversion method is static, and the only static state is the
 * lazily created singleton and the progress message code.
 */
public class VCard_IO {

    /**
     * Format selector for exportVCard. Only FORMAT_FOR_APPLE is tested there, so this value and
     * any other value except 2 take the exportVCardGoogle writer.
     */
    public static final int FORMAT_FOR_GOOGLE = 1;
    /**
     * The only value exportVCard checks explicitly; it routes to exportVCardApple.
     */
    public static final int FORMAT_FOR_APPLE = 2;
    /**
     * Line terminator for every line the writers produce. Written lines end in CR LF, while
     * importVCard rebuilds file text with a bare LF after each line before parsing.
     */
    private static final String NL = "\r\n";
    private static final String LABEL_PARAM = "LABEL";
    private static final String IMPROP = "X-IM-NICK";  

    /**
     * Message what-code for the progress posts in importVCard. arg1 carries a rough percentage
     * (10, 30, then a final value) and arg2 is 2 only on the last post. The field is public and
     * non-final, so reassigning it changes the code that receiving handlers must match.
     */
    public static int MESSAGE_VCARD_STEP_COUNT = 3000;
    
    /**
     * Shared instance created on the first getInstance call; it exists only for callers that
     * prefer an object to the static methods.
     */
    private static VCard_IO mInstance = null;
    
    private VCard_IO(){
        
    }
    
    /**
     * Creates the instance on first use and returns the same object on every later call.
     */
    public static VCard_IO getInstance (){
        if (mInstance == null){
            mInstance = new VCard_IO();
        }
        return mInstance;
    }
    
    /**
     * transfer string to cardModel
     * @param context context
     * @param vcardString vCard text
     * @return parsed cards, or null if nothing was parsed
     */
    public static ArrayList<CardModel> parserVCard(Context context, String vcardString){
        // Stays null rather than becoming an empty list when the text is empty, when the parser
        // reports failure, or when parsing throws, so callers must test for null before using the
        // result.
        ArrayList<CardModel> cardList = null;
        VCardParser vCardParser = new VCardParser();
        VDataBuilder vDataBuilder = new VDataBuilder();
        // Empty text skips the parser entirely. A null string is not accepted, because calling
        // length() on it throws before any parsing happens.
        if (vcardString.length() > 0){
            try {
                // The parser fills vDataBuilder.vNodeList with one VNode per card. isNormalized is
                // passed as true, so phone numbers are kept as written and not sent through the
                // native number-cutting step.
                if (vCardParser.parse(vcardString, "UTF-8", vDataBuilder)) {
                    cardList = parserVCard(context, vDataBuilder.vNodeList,true);
                }
            } catch (IOException e) {
                // Parser and I/O exceptions are only printed, and the method then returns null as
                // in the failure case.
                e.printStackTrace();
            } catch (VCardException e) {
                e.printStackTrace();
            }
            
        }
        return cardList;
    }
    
    /**
     * import vcard file data to card
     * @param context context
     * @param mHandler progress handler, may be null
     * @param pathName vCard file path
     * @param categoryGuid category the imported cards are added to
     * @return true if the file was parsed
     */
    public static boolean importVCard(Context context, Handler mHandler, String pathName, String categoryGuid, boolean isCuttedPhoneData){
        // Stays false unless the parser succeeds. The return value reflects parsing only: it does
        // not say whether every card was stored, or whether the loop below stopped early because
        // the session ended.
        boolean result = false;
        VCardParser vCardParser = new VCardParser();
        VDataBuilder vDataBuilder = new VDataBuilder();
        BufferedReader bufferedReader;
        try {
            // The whole file is read as UTF-8 into one string. readLine strips both CR LF and bare
            // LF endings, and each line is re-terminated with a bare LF, so the parser always sees
            // uniform line ends.
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(pathName), "UTF-8"));
            String vcardString = "";
            String layoutLine;
            while ((layoutLine = bufferedReader.readLine()) != null) {
                vcardString += layoutLine + "\n";
            }
            bufferedReader.close();
            if (mHandler != null) {
                // First progress post, 10, once the file is loaded. Every progress post is skipped
                // when no Handler was given.
                mHandler.obtainMessage(MESSAGE_VCARD_STEP_COUNT, 10, 0).sendToTarget();
            }
            // Parses the full text in one call; a false result skips storing, and the method then
            // returns false without throwing.
            result = vCardParser.parse(vcardString, "UTF-8", vDataBuilder);
            if (result){
                if (mHandler != null) {
                    // Second progress post, 30, after parsing succeeds and before any card is
                    // converted or stored.
                    mHandler.obtainMessage(MESSAGE_VCARD_STEP_COUNT, 30, 0).sendToTarget();
                }
                // Converts all parsed nodes before storing any of them, with isNormalized true so
                // TEL values keep their original text.
                ArrayList<CardModel> cardList = VCard_IO.parserVCard(context, vDataBuilder.vNodeList, true);
                // Taken from the parsed list before the loop, so it counts every parsed card even
                // if the loop stops early.
                int cardCount = cardList.size();
                // Cards are stored in file order. When Global.mIsLogin turns false the loop stops,
                // and cards already inserted stay stored.
                for (CardModel card : cardList) {
                    
                    if(false == Global.mIsLogin){
                        break;
                    }
                    
                    // Any target except the ALL category adds that GUID to the card's groups.
                    // Importing into ALL leaves mGroups as parserVCard built it.
                    if (!categoryGuid.equals(Global.DEFAULT_UUID.ALL)) {
                        CategoryModel categoryModel = new CategoryModel();
                        categoryModel.mGUID = categoryGuid;
                        card.mGroups.add(categoryModel);
                    }
                    
                    // Favorites cards are also put into the Unfiled category
                    if (!categoryGuid.equals(Global.DEFAULT_UUID.UNFILED) && categoryGuid.equals(Global.DEFAULT_UUID.FAVORITES)) {
                        CategoryModel categoryModel = new CategoryModel();
                        categoryModel.mGUID = Global.DEFAULT_UUID.UNFILED;
                        card.mGroups.add(categoryModel);
                    }
                    // Each card goes through Card.insertCompletedCard and is then registered with
                    // Sync. Both use the ID and modified time that parserVCard set, so the two
                    // records share the same generated card ID.
                    Card.insertCompletedCard(context, card, true, true, false);
                    Sync.insertContact(card.mID, card.mModifiedTime);
                }
                if (mHandler != null) {
                    // Final progress post, with arg2 set to 2. The value is 30 plus 70 divided by
                    // the card count, truncated: 4 cards give 0.25 × 70 = 17.5, cast to 17, so 47
                    // is posted; a single card gives 30 + 70 = 100.
                    mHandler.obtainMessage(MESSAGE_VCARD_STEP_COUNT, 30 + (int)((float) 1/cardCount * 70), 2).sendToTarget();
                }
            }
        } catch (IOException e) {
            // File read and parser errors are printed and reported as false rather than thrown to
            // the caller.
            e.printStackTrace();
            return false;
        } catch (VCardException e) {
            e.printStackTrace();
            return false;
        }
        
        
        return result;
    }

    /**
     * Dispatches on type. Only FORMAT_FOR_APPLE selects the item-grouped writer; any other value,
     * FORMAT_FOR_GOOGLE or not, uses exportVCardGoogle.
     */
    public static void exportVCard(Context context, String guid, String toPath, int type){
        if (type == FORMAT_FOR_APPLE){
            exportVCardApple(context, guid, toPath);
        } else {
            exportVCardGoogle(context, guid, toPath);
        }
    }
    
    /**
     *  Generate Address Book Contact 3.0 format vCard file 
     * @param fromContext card context
     * @param guid card id 
     * @param toPath target vCard file path
     */
    public static void exportVCardApple(Context fromContext, String guid, String toPath) {
        // Nothing is written, and no file is opened, unless the card exists in the ALL category.
        // The method returns silently either way; a missing card gives no error.
        if (Card.queryCardExist(guid, Global.DEFAULT_UUID.ALL)){
            // Writer for BufferedWriter
            BufferedWriter bw;
            // Everything below goes to one BufferedWriter over toPath, which FileWriter truncates
            // if it already exists. An IOException is printed and not rethrown, so the file may
            // hold only the lines written before the failure.
            try {
                // Open target file
                bw = new BufferedWriter(new FileWriter(toPath));
                // First line is "BEGIN:VCARD"
                bw.append("BEGIN:VCARD").append(NL);
                // Second line is "VERSION:3.0"
                bw.append("VERSION:3.0").append(NL);
                // PRODID records the SDK level and the device locale as country_language. For
                // example, SDK 19 with a US English locale ends the line with //19//US_en.
                Locale locale = fromContext.getResources().getConfiguration().locale;
                bw.append("PRODID:-//Google//Android//" + Build.VERSION.SDK_INT +"//" +  locale.getCountry() + "_" + locale.getLanguage() ).append(NL);
                
                // Get the CardModel by uuid
                CardModel card = Card.queryCompletedCard(fromContext, guid);
                // If the card exists but fails to load, the file still gets its BEGIN, VERSION,
                // PRODID and END lines, which makes an empty vCard.
                if (card != null) {
                    // Nickname
                    String nickname = "";
                    // Keeps the last non-empty nickname, since later entries overwrite earlier
                    // ones. It is written only after FN in the name block below, so a card with no
                    // name entry writes no NICKNAME line.
                    if (card.mNormalizedFields.get(10).size() > 0 ){
                        for (CardFieldModel cardField : card.mNormalizedFields.get(10)){
                            if (cardField.mValue != null && cardField.mValue.length() > 0){
                                nickname = cardField.mValue;
                            }
                        }
                    }
                    
                    // Name: data 0 prefix, 1 first, 2 middle, 3 last, 4 suffix
                    if (card.mNormalizedFields.get(0).size() > 0) {
                        // Only the first entry of the name list is exported; the break after
                        // writing it ends the loop, and further name entries are not written.
                        boolean first = true;
                        for (CardFieldModel cardField : card.mNormalizedFields.get(0)) {
                            if (first == true) {
                                // The mData slots follow the layout in the comment above;
                                // parserVCard fills the same slots when it reads an N property, so
                                // an imported name exports to the same positions.
                                String sCarPrefix = cardField.mData[0];
                                String sCarFirst = cardField.mData[1];
                                String sCardMiddle = cardField.mData[2];
                                String sCardLast = cardField.mData[3];
                                String sSuffix = cardField.mData[4];
                                
                                // Write to file
                                bw.append("N")
                                    .append(":")
                                    .append((sCardLast != null) ? sCardLast.trim() : "")
                                    .append(";")
                                    .append((sCarFirst != null) ? sCarFirst.trim() : "")
                                    .append(";")
                                    .append((sCardMiddle != null) ? sCardMiddle.trim() : "")
                                    .append(";")
                                    .append((sCarPrefix != null) ? sCarPrefix.trim() : "")
                                    .append(";")
                                    .append((sSuffix != null) ? sSuffix.trim() : "")
                                    .append(NL);
                                // FN is built from the same five parts. CJK names are joined with
                                // no spaces in prefix, last, middle, first, suffix order. Other
                                // names use single spaces in prefix, first, middle, last, suffix
                                // order, and empty parts still leave their spaces: first John and
                                // last Smith alone give ' John  Smith ', with no trimming applied.
                                String fullname = "";
                                // Tests a plain concatenation, in which a null part becomes the
                                // text null. That adds only ASCII letters, so it cannot change
                                // whether a CJK character is found.
                                if (isCJKString(sCarPrefix + sCarFirst + sCardMiddle + sCardLast + sSuffix)) {
                                    fullname = (sCarPrefix != null) ? sCarPrefix.trim() : "";
                                    fullname += (sCardLast != null) ? sCardLast.trim() : "";
                                    fullname += (sCardMiddle != null) ? sCardMiddle.trim() : "";
                                    fullname += (sCarFirst != null) ? sCarFirst.trim() : "";
                                    fullname += (sSuffix != null) ? sSuffix.trim() : "";
                                } else {
                                    fullname = (sCarPrefix != null) ? sCarPrefix.trim() : "";
                                    fullname += " ";
                                    fullname += (sCarFirst != null) ? sCarFirst.trim() : "";
                                    fullname += " ";
                                    fullname += (sCardMiddle != null) ? sCardMiddle.trim() : "";
                                    fullname += " ";
                                    fullname += (sCardLast != null) ? sCardLast.trim() : "";
                                    fullname += " ";
                                    fullname += (sSuffix != null) ? sSuffix.trim() : "";
                                }
                                bw.append("FN").append(":").append(fullname).append(NL);
                                // The nickname goes out only inside this block, after N and FN,
                                // through appendField, which drops it when it is empty.
                                appendField(bw, "NICKNAME", nickname);
                                break;
                            }
                            first = false;
                        }
                    }
                    
                    // Organization: data 1 company, 4 department, 6 title
                    if (card.mNormalizedFields.get(3).size() > 0) {
                        // Only the first organization entry is written. ORG becomes
                        // company;department, and a missing department still ends with a lone
                        // semicolon: Acme without a department gives ORG:Acme; and with Sales
                        // gives ORG:Acme;Sales. A TITLE line follows only when slot 6 holds a
                        // value.
                        for (CardFieldModel cardField : card.mNormalizedFields.get(3)) {
                            bw.append("ORG");
                            
                            boolean hasCompany = false;
                            String name = cardField.mData[1];
                            bw.append(":");
                            if (name != null) {
                                bw.append(name.trim());
                            }
                            name = cardField.mData[4];
                            if (name != null) {
                                bw.append(";").append(name.trim()).append(NL);
                                // The flag is set only when slot 4 was written, and it alone
                                // decides whether the line still needs its closing semicolon and
                                // line end.
                                hasCompany = true;
                            }
                            if (!hasCompany){
                                bw.append(";").append(NL);
                            }
                            name = cardField.mData[6];
                            if (name != null) {
                                bw.append("TITLE");
                                bw.append(":").append(name.trim()).append(NL);
                            }
                            break;
                        }
                    }
                    
                    // Email
                    int itemCount = 1;
                    if (card.mNormalizedFields.get(2).size() > 0) {
                        boolean isPref = true;
                        // Subtype 703 emails are written as a grouped pair: itemN.EMAIL plus an
                        // itemN.X-ABLabel line with the Other label. They never take pref, so for
                        // a 703 email followed by a 701 email, the second is written as
                        // EMAIL;type=INTERNET;type=pref;type=WORK.
                        for (CardFieldModel cardField : card.mNormalizedFields.get(2)) {
                            if (cardField.mValue != null && cardField.mValue.length() > 0){
                                if (cardField.mSubtype == 703){
                                    bw.append("item" + itemCount + ".EMAIL;type=INTERNET");
                                    bw.append(":").append(cardField.mValue.trim()).append(NL);
                                    bw.append("item" + itemCount + ".X-ABLabel:_$!<Other>!$_").append(NL);
                                    itemCount++;
                                    continue;
                                } 
                                bw.append("EMAIL;type=INTERNET");
                                if (isPref == true){
                                    bw.append(";type=pref");
                                    isPref = false;
                                }
                                // Only 701 and 702 add a WORK or HOME type; any other non-703
                                // subtype keeps just the INTERNET type plus pref when it is first.
                                switch (cardField.mSubtype){
                                case 701:
                                    bw.append(";type=WORK");
                                    break;
                                case 702:
                                    bw.append(";type=HOME");
                                    break;
                                default:
                                    break;
                                }
                                bw.append(":").append(cardField.mValue.trim()).append(NL);
                            }
                        }
                    }
                    
                    // Phone
                    if (card.mNormalizedFields.get(1).size() > 0) {
                        // The first non-empty number gets type=pref after its type parameters. For
                        // example, subtype 603 first gives TEL;type=CELL;type=VOICE;type=pref
                        // followed by the number. Unlisted subtypes write TEL with no type
                        // parameter.
                        boolean isPref = true;
                        for (CardFieldModel cardField : card.mNormalizedFields.get(1)) {
                            if (cardField.mValue != null && cardField.mValue.length() > 0){
                                bw.append("TEL");
                                String phoneTypeValue = "";
                                // 609 and 611 both map to OTHER VOICE, so after export the two
                                // subtypes can no longer be told apart.
                                switch (cardField.mSubtype){
                                case 601:
                                    phoneTypeValue = ";type=WORK;type=VOICE";
                                    break;
                                case 602:
                                    phoneTypeValue = ";type=HOME;type=VOICE";
                                    break;
                                case 607:
                                    phoneTypeValue = ";type=WORK;type=FAX";
                                    break;
                                case 608:
                                    phoneTypeValue = ";type=HOME;type=FAX";
                                    break;
                                case 609:
                                    phoneTypeValue = ";type=OTHER;type=VOICE";
                                    break;
                                case 611:
                                    phoneTypeValue = ";type=OTHER;type=VOICE";
                                    break;    
                                case 605:
                                    phoneTypeValue = ";type=iPhone";
                                    break;
                                case 604:
                                    phoneTypeValue = ";type=MAIN";
                                    break;
                                case 603:    
                                    phoneTypeValue = ";type=CELL;type=VOICE";
                                    break;
                                case 606:
                                    phoneTypeValue = ";type=PAGER";
                                    break;
                                default:
                                    break;
                                }
                                bw.append(phoneTypeValue);
                                if (isPref == true){
                                    bw.append(";type=pref");
                                    isPref = false;
                                }
                                bw.append(":").append(cardField.mValue.trim()).append(NL);
                            }
                        }
                    }
                    
                    // Address: data 0 street, 1 city, 2 state, 3 postal, 4 country, 5 country code
                    if (card.mNormalizedFields.get(4).size() > 0) {
                        // Every address gets its own itemN group. Subtypes 301, 302 and 303 set
                        // WORK, HOME and OTHER, other subtypes get no type, and only the first
                        // address takes pref.
                        boolean isPref = true;
                        for (CardFieldModel cardField : card.mNormalizedFields.get(4)) {
                            String address = "";
                            String street = cardField.mData[0];
                            String city = cardField.mData[1];
                            String state = cardField.mData[2];
                            String postal = cardField.mData[3];
                            String country = cardField.mData[4];
                            String countryCode = cardField.mData[5];
                            // A stored country code replaces slot 4: the country name is looked up
                            // from the code. The raw code also goes out in the itemN.X-ABADR line
                            // below.
                            if (countryCode != null && countryCode.length() > 0){
                                country = AddressUtil.queryCountryNameByCode(fromContext, countryCode, -1);
                            }

                            bw.append("item" + itemCount + ".ADR");
                            switch (cardField.mSubtype){
                            case 301:
                                address += ";type=WORK";
                                break;
                            case 302:
                                address += ";type=HOME";
                                break;
                            case 303:
                                address += ";type=OTHER";
                                break;    
                            }
                            if (isPref == true){
                                address += ";type=pref";
                                isPref = false;
                            }
                            // ADR components are pobox;extended;street;city;state;postal;country.
                            // The leading :;; leaves the first two empty, so street through
                            // country occupy components 2 to 6, the same positions parserVCard
                            // reads back.
                            address += ":;;";
                            address += (street != null) ? street.trim() : "";
                            address += ";";
                            address += (city != null) ? city.trim() : "";
                            address += ";";
                            address += (state != null) ? state.trim() : "";
                            address += ";";
                            address += (postal != null) ? postal.trim() : "";
                            address += ";";
                            address += (country != null) ? country.trim() : "";
                            address += NL;
                            bw.append(address);
                            // The code is written as it is: string concatenation turns a null code
                            // into the text null, and an empty code gives an empty value.
                            bw.append("item" + itemCount + ".X-ABADR:" + countryCode).append(NL);
                            itemCount++;
                        }
                    }
                    
                    // URL
                    if (card.mNormalizedFields.get(5).size() > 0) {
                        // Subtypes 802 and 803 become plain URL lines typed WORK or HOME. Subtypes
                        // 801 and 804 become itemN.URL with a HomePage or Other label, which
                        // parserVCard reads back from the X-ABLabel that follows a URL. Any other
                        // subtype is not exported.
                        for (CardFieldModel cardField : card.mNormalizedFields.get(5)){
                            if (cardField.mValue != null && cardField.mValue.length() > 0){
                                if (cardField.mSubtype == 803 || cardField.mSubtype == 802){
                                    bw.append("URL");
                                    switch (cardField.mSubtype){
                                    case 802:
                                        bw.append(";type=WORK");
                                        break;
                                    case 803:
                                        bw.append(";type=HOME");
                                        break;
                                    }
                                    bw.append(":").append(cardField.mValue.trim()).append(NL);
                                } else if (cardField.mSubtype == 801
                                        || cardField.mSubtype == 804){
                                    bw.append("item" + itemCount + ".URL");
                                    bw.append(":").append(cardField.mValue.trim()).append(NL);
                                    bw.append("item" + itemCount + ((cardField.mSubtype == 801) ? ".X-ABLabel:_$!<HomePage>!$_" :".X-ABLabel:_$!<Other>!$_")).append(NL);
                                    itemCount++;
                                }
                            }
                        }
                    }
                    
                    // Birthday
                    if (card.mNormalizedFields.get(8).size() > 0) {
                        // Keeps only the date part: spaces become T, and the text before the first
                        // T is used, so 1990-05-01 00:00:00 gives 1990-05-01. Each non-empty entry
                        // writes its own BDAY line.
                        for (CardFieldModel cardField : card.mNormalizedFields.get(8)){
                            if (cardField.mValue != null && cardField.mValue.length() > 0){
                                bw.append("BDAY;value=date:" + (cardField.mValue.replace(" ", "T").split("T")[0]).trim()).append(NL);
                            }
                        }
                    }
                    
                    // Instant messaging
                    if (card.mNormalizedFields.get(6).size() > 0) {
                        // Instant messaging is written in two passes. This first pass writes X-
                        // lines only for subtypes 902, 904, 903, 906 and 908, all typed WORK, with
                        // pref on the first line written.
                        boolean isPref = true;
                        for (CardFieldModel cardField : card.mNormalizedFields.get(6)){
                            if (cardField.mValue != null && cardField.mValue.length() > 0){
                                if (cardField.mSubtype == 902
                                        || cardField.mSubtype == 904
                                        || cardField.mSubtype == 903
                                        || cardField.mSubtype == 906
                                        || cardField.mSubtype == 908){
                                    bw.append("X-");
                                    switch (cardField.mSubtype){
                                    case 902:
                                        bw.append("MSN");
                                        break;
                                    case 904:
                                        bw.append("ICQ");
                                        break;
                                    case 903:
                                        bw.append("YAHOO");
                                        break;
                                    case 906:
                                        bw.append("JABBER");
                                        break;
                                    case 908:
                                        bw.append("AIM");
                                        break;
                                    }
                                    bw.append(";type=WORK");
                                    if (isPref == true){
                                        bw.append(";type=pref");
                                        isPref = false;
                                    }
                                    bw.append(":").append(cardField.mValue.trim()).append(NL);
                                } 
                            }
                        }
                        // The second pass resets pref and writes an IMPP line for each entry with
                        // a listed subtype. The value is a scheme, a colon and the handle, so
                        // subtype 906 with handle bob as the first entry gives
                        // IMPP;X-SERVICE-TYPE=Jabber;type=WORK;type=pref:xmpp:bob.
                        isPref = true;
                        for (CardFieldModel cardField : card.mNormalizedFields.get(6)){
                            if (cardField.mValue != null && cardField.mValue.length() > 0){
                                switch (cardField.mSubtype){
                                case 908:
                                    bw.append("IMPP;X-SERVICE-TYPE=AIM;type=WORK");
                                    break;
                                case 907:
                                    bw.append("IMPP;X-SERVICE-TYPE=GoogleTalk;type=WORK");
                                    break;
                                case 904:
                                    bw.append("IMPP;X-SERVICE-TYPE=ICQ;type=WORK");
                                    break;
                                case 906:
                                    bw.append("IMPP;X-SERVICE-TYPE=Jabber;type=WORK");
                                    break;
                                case 902:
                                    bw.append("IMPP;X-SERVICE-TYPE=MSN;type=WORK");
                                    break;
                                case 905:
                                    bw.append("IMPP;X-SERVICE-TYPE=QQ;type=WORK");
                                    break;
                                case 901:
                                    bw.append("IMPP;X-SERVICE-TYPE=Skype;type=WORK");
                                    break;
                                case 903:
                                    bw.append("IMPP;X-SERVICE-TYPE=Yahoo;type=WORK");
                                    break;
                                }
                                if (isPref == true){
                                    bw.append(";type=pref");
                                    isPref = false;
                                }
                                switch (cardField.mSubtype){
                                case 908:
                                    bw.append(":aim");
                                    break;
                                case 907:
                                    bw.append(":xmpp");
                                    break;
                                case 904:
                                    bw.append(":aim");
                                    break;
                                case 906:
                                    bw.append(":xmpp");
                                    break;
                                case 902:
                                    bw.append(":msnim");
                                    break;
                                case 905:
                                    bw.append(":x-apple");
                                    break;
                                case 901:
                                    bw.append(":skype");
                                    break;
                                case 903:
                                    bw.append(":ymsgr");
                                    break;
                                }
                                bw.append(":").append(cardField.mValue.trim()).append(NL);
                            }
                        }
                    }
                }
                
                // Close line is "END:VCARD"
                bw.append("END:VCARD").append(NL);
                // Closing flushes the buffered lines to toPath; until this call, part of the
                // output may still sit in the buffer.
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     *  Generate Google Contact 3.0 format vCard file 
     * @param fromContext card context
     * @param guid card id 
     * @param toPath target vCard file path
     */
    public static void exportVCardGoogle(Context fromContext, String guid, String toPath) {
        // Uses the same existence gate as exportVCardApple. This writer emits no PRODID line and
        // adds ;CHARSET=UTF-8 to each line whose value fails StringUtil.isASCII.
        if (Card.queryCardExist(guid, Global.DEFAULT_UUID.ALL)){
            // Writer for BufferedWriter
            BufferedWriter bw;
            try {
                // Open target file
                bw = new BufferedWriter(new FileWriter(toPath));
                // First line is "BEGIN:VCARD"
                bw.append("BEGIN:VCARD").append(NL);
                // Second line is "VERSION:3.0"
                bw.append("VERSION:3.0").append(NL);
             
                // Get the CardModel by uuid
                CardModel card = Card.queryCompletedCard(fromContext, guid);
                // As in the other writer, a card that exists but fails to load still leaves a file
                // with only the BEGIN, VERSION and END lines.
                if (card != null) {
                    // Nickname
                    String nickname = "";
                    // The last non-empty nickname wins, and it is written only within the name
                    // block, so a card without a name entry exports no nickname.
                    if (card.mNormalizedFields.get(10).size() > 0 ){
                        for (CardFieldModel cardField : card.mNormalizedFields.get(10)){
                            if (cardField.mValue != null && cardField.mValue.length() > 0){
                                nickname = cardField.mValue;
                            }
                        }
                    }
                    
                    // Name: data 0 prefix, 1 first, 2 middle, 3 last, 4 suffix
                    if (card.mNormalizedFields.get(0).size() > 0) {
                        // As in the other writer, only the first name entry is used; here FN is
                        // written before N, and both lines share one charset decision.
                        boolean first = true;
                        for (CardFieldModel cardField : card.mNormalizedFields.get(0)) {
                            if (first == true) {
                                String sCarPrefix = cardField.mData[0];
                                String sCarFirst = cardField.mData[1];
                                String sCardMiddle = cardField.mData[2];
                                String sCardLast = cardField.mData[3];
                                String sSuffix = cardField.mData[4];
                                
                                // Write to file
                                bw.append("FN");
                                // One flag covers all five parts. If any part fails the ASCII
                                // test, both FN and N get the CHARSET marker; an ASCII first name
                                // with an accented last name therefore marks both lines.
                                boolean isUTF8 = false;
                                if (StringUtil.isASCII(sCardLast) && StringUtil.isASCII(sCarFirst) && StringUtil.isASCII(sCardMiddle)
                                        && StringUtil.isASCII(sCarPrefix) && StringUtil.isASCII(sSuffix)){
                                    isUTF8 = false;
                                } else {
                                    bw.append(";CHARSET=UTF-8");
                                    isUTF8 = true;
                                }
                                // Built by the same CJK ordering and spacing rule as in
                                // exportVCardApple, so both writers give identical FN text for the
                                // same card.
                                String fullname = "";
                                if (isCJKString(sCarPrefix + sCarFirst + sCardMiddle + sCardLast + sSuffix)) {
                                    fullname = (sCarPrefix != null) ? sCarPrefix.trim() : "";
                                    fullname += (sCardLast != null) ? sCardLast.trim() : "";
                                    fullname += (sCardMiddle != null) ? sCardMiddle.trim() : "";
                                    fullname += (sCarFirst != null) ? sCarFirst.trim() : "";
                                    fullname += (sSuffix != null) ? sSuffix.trim() : "";
                                } else {
                                    fullname = (sCarPrefix != null) ? sCarPrefix.trim() : "";
                                    fullname += " ";
                                    fullname += (sCarFirst != null) ? sCarFirst.trim() : "";
                                    fullname += " ";
                                    fullname += (sCardMiddle != null) ? sCardMiddle.trim() : "";
                                    fullname += " ";
                                    fullname += (sCardLast != null) ? sCardLast.trim() : "";
                                    fullname += " ";
                                    fullname += (sSuffix != null) ? sSuffix.trim() : "";
                                }
                                bw.append(":").append(fullname).append(NL);
                                // Add N Field
                                bw.append("N");
                                if (isUTF8){
                                    bw.append(";CHARSET=UTF-8");
                                }
                                bw.append(":")
                                    .append((sCardLast != null) ? sCardLast.trim() : "")
                                    .append(";")
                                    .append((sCarFirst != null) ? sCarFirst.trim() : "")
                                    .append(";")
                                    .append((sCardMiddle != null) ? sCardMiddle.trim() : "")
                                    .append(";")
                                    .append((sCarPrefix != null) ? sCarPrefix.trim() : "")
                                    .append(";")
                                    .append((sSuffix != null) ? sSuffix.trim() : "")
                                    .append(NL);
                                
                                // NICKNAME follows N; appendField drops it when the nickname is
                                // empty.
                                appendField(bw, "NICKNAME", nickname);
                                break;
                            }
                            first = false;
                        }
                    }
                    
                    // Email
                    if (card.mNormalizedFields.get(2).size() > 0) {
                        // The first non-empty email gets TYPE=PREF before its subtype parameter.
                        // Subtype 703 writes a LABEL parameter with the text Unknow instead of a
                        // TYPE, so a first 703 email gives
                        // EMAIL;TYPE=INTERNET;TYPE=PREF;LABEL=Unknow followed by the address.
                        boolean isPref = true;
                        for (CardFieldModel cardField : card.mNormalizedFields.get(2)) {
                            if (cardField.mValue != null && cardField.mValue.length() > 0){
                                bw.append("EMAIL;TYPE=INTERNET");
                                if (isPref == true){
                                    bw.append(";TYPE=PREF");
                                    isPref = false;
                                }
                                switch (cardField.mSubtype){
                                case 703:
                                    bw.append(";LABEL=").append("Unknow");
                                    break;
                                case 701:
                                    bw.append(";TYPE=WORK");
                                    break;
                                case 702:
                                    bw.append(";TYPE=HOME");
                                    break;
                                }
                                // The charset test uses the untrimmed value, while the trimmed
                                // value is what gets written.
                                if (!StringUtil.isASCII(cardField.mValue)){
                                    bw.append(";CHARSET=UTF-8");
                                }
                                bw.append(":").append(cardField.mValue.trim()).append(NL);
                            }
                        }
                    }
                    
                    // Phone
                    if (card.mNormalizedFields.get(1).size() > 0) {
                        // Unlike exportVCardApple, no pref marker is written. Subtypes 605 and 609
                        // share the LABEL=Unknow parameter, and 611 or any unlisted subtype writes
                        // plain TEL.
                        for (CardFieldModel cardField : card.mNormalizedFields.get(1)) {
                            if (cardField.mValue != null && cardField.mValue.length() > 0){
                                bw.append("TEL");
                                String phoneTypeValue = "";
                                switch (cardField.mSubtype){
                                case 601:
                                    phoneTypeValue = ";TYPE=WORK";
                                    break;
                                case 602:
                                    phoneTypeValue = ";TYPE=HOME";
                                    break;
                                case 607:
                                    phoneTypeValue = ";TYPE=FAX;TYPE=WORK";
                                    break;
                                case 608:
                                    phoneTypeValue = ";TYPE=FAX;TYPE=HOME";
                                    break;
                                case 609:
                                case 605:
                                    phoneTypeValue = ";LABEL=Unknow";
                                    break;    
                                case 604:
                                    phoneTypeValue = ";TYPE=MAIN";
                                    break;
                                case 603:    
                                    phoneTypeValue = ";TYPE=CELL";
                                    break;
                                case 606:
                                    phoneTypeValue = ";TYPE=PAGER";
                                    break;
                                default:
                                    break;
                                }
                                bw.append(phoneTypeValue);
                                if (!StringUtil.isASCII(cardField.mValue)){
                                    bw.append(";CHARSET=UTF-8");
                                }
                                bw.append(":").append(cardField.mValue.trim()).append(NL);
                            }
                        }
                    }
                    
                    // Organization: data 1 company, 4 department, 6 title
                    if (card.mNormalizedFields.get(3).size() > 0) {
                        // Only the first organization entry is written. A company lets the line
                        // end right after the department or the name, so Acme alone gives ORG:Acme
                        // and Acme with Sales gives ORG:Acme;Sales. With neither value the line is
                        // ORG:;.
                        for (CardFieldModel cardField : card.mNormalizedFields.get(3)) {
                            bw.append("ORG");
                            
                            boolean hasCompany = false;
                            String name = cardField.mData[1];
                            if (name != null) {
                                if (!StringUtil.isASCII(name)){
                                    bw.append(";CHARSET=UTF-8");
                                    bw.append(":").append(name.trim());
                                } else {
                                    bw.append(":").append(name.trim());
                                }
                                hasCompany = true;
                            } else {
                                bw.append(":");
                            }
                            name = cardField.mData[4];
                            if (name != null) {
                                bw.append(";").append(name.trim()).append(NL);
                                hasCompany = true;
                            } else if (hasCompany) {
                                bw.append(NL);
                            }
                            if (!hasCompany){
                                bw.append(";").append(NL);
                            }
                            // TITLE is written as its own line after ORG, with its own charset
                            // test, and only when slot 6 is non-null.
                            name = cardField.mData[6];
                            if (name != null) {
                                bw.append("TITLE");
                                if (!StringUtil.isASCII(name)){
                                    bw.append(";CHARSET=UTF-8");
                                }
                                bw.append(":").append(name.trim()).append(NL);
                            }
                            break;
                        }
                    }
                                        
                    // Address: data 0 street, 1 city, 2 state, 3 postal, 4 country, 5 country code, 6 display name
                    if (card.mNormalizedFields.get(4).size() > 0) {
                        // PREF goes on the first address, before its type parameter; subtype 303
                        // writes LABEL=Unknow. The charset marker appears when any of the five
                        // parts fails the ASCII test, with country checked after the code lookup.
                        boolean isPref = true;
                        for (CardFieldModel cardField : card.mNormalizedFields.get(4)) {
                            String street = cardField.mData[0];
                            String city = cardField.mData[1];
                            String state = cardField.mData[2];
                            String postal = cardField.mData[3];
                            String country = cardField.mData[4];
                            String countryCode = cardField.mData[5];
                            // A non-empty country code replaces slot 4 with the looked-up country
                            // name, both for the charset test and for the written value.
                            if (countryCode != null && countryCode.length() > 0){
                                country = AddressUtil.queryCountryNameByCode(fromContext, countryCode, -1);
                            }
                            String dispName = cardField.mData[6];
                            String address = "";
                            
                            bw.append("ADR");
                            if (isPref == true){
                                bw.append(";TYPE=PREF");
                                isPref = false;
                            }
                            switch (cardField.mSubtype){
                            case 303:
                                bw.append(";LABEL=").append("Unknow");
                                break;
                            case 301:
                                bw.append(";TYPE=WORK");
                                break;
                            case 302:
                                bw.append(";TYPE=HOME");
                                break;
                            }
                            if (!StringUtil.isASCII(street) || !StringUtil.isASCII(city) || 
                                    !StringUtil.isASCII(state) || !StringUtil.isASCII(postal) || 
                                    !StringUtil.isASCII(country)){
                                bw.append(";CHARSET=UTF-8");
                            }
                            // Components are laid out as in exportVCardApple: two empty leading
                            // components, then street, city, state, postal code and country.
                            address += ":;;";
                            address += (street != null) ? street.trim() : "";
                            address += ";";
                            address += (city != null) ? city.trim() : "";
                            address += ";";
                            address += (state != null) ? state.trim() : "";
                            address += ";";
                            address += (postal != null) ? postal.trim() : "";
                            address += ";";
                            address += (country != null) ? country.trim() : "";
                            address += NL;
                            bw.append(address);
                            
                            // A non-empty display name from slot 6 is written as a GEO line right
                            // after its address.
                            if (dispName != null && dispName.length() > 0){
                                bw.append("GEO");
                                bw.append(":").append(dispName).append(NL);
                            }
                        }
                    }
                    
                    // Instant messaging
                    if (card.mNormalizedFields.get(6).size() > 0) {
                        // Each non-empty entry writes one X- line chosen by its subtype. Unlike
                        // the other writer, no type or pref parameter is added, and no IMPP form
                        // is written.
                        for (CardFieldModel cardField : card.mNormalizedFields.get(6)){
                            if (cardField.mValue != null && cardField.mValue.length() > 0){
                                switch (cardField.mSubtype){
                                case 908:
                                    bw.append("X-AIM");
                                    break;
                                case 907:
                                    bw.append("X-GTALK");
                                    break;
                                case 904:
                                    bw.append("X-ICQ");
                                    break;
                                case 906:
                                    bw.append("X-JABBER");
                                    break;
                                case 902:
                                    bw.append("X-MSN");
                                    break;
                                case 905:
                                    bw.append("X-QQ");
                                    break;
                                case 901:
                                    bw.append("X-SKYPE");
                                    break;
                                case 903:
                                    bw.append("X-YAHOO");
                                    break;
                                }
                                if (!StringUtil.isASCII(cardField.mValue)){
                                    bw.append(";CHARSET=UTF-8");
                                }
                                bw.append(":").append(cardField.mValue.trim()).append(NL);
                            }
                        }
                    }
                    
                    // URL
                    if (card.mNormalizedFields.get(5).size() > 0) {
                        // Every non-empty URL is written whatever its subtype, with no type
                        // parameter or item grouping.
                        for (CardFieldModel cardField : card.mNormalizedFields.get(5)){
                            if (cardField.mValue != null && cardField.mValue.length() > 0){
                                bw.append("URL");
                                if (!StringUtil.isASCII(cardField.mValue)){
                                    bw.append(";CHARSET=UTF-8");
                                }
                                bw.append(":").append(cardField.mValue.trim()).append(NL);
                            }
                        }
                    }
                    
                    // Note
                    if (card.mNormalizedFields.get(12).size() > 0) {
                        // Notes go through appendField, which adds the charset marker itself and
                        // skips empty values; only this writer exports notes.
                        for (CardFieldModel cardField : card.mNormalizedFields.get(12)){
                            if (cardField.mValue != null && cardField.mValue.length() > 0){
                                appendField(bw, "NOTE", cardField.mValue);
                            }
                        }
                    }
                    
                    // Birthday
                    if (card.mNormalizedFields.get(8).size() > 0) {
                        for (CardFieldModel cardField : card.mNormalizedFields.get(8)){
                            if (cardField.mValue != null && cardField.mValue.length() > 0){
                                // Uses the same date-part cut as exportVCardApple but goes through
                                // appendField, which drops the line when the cut leaves nothing.
                                // For example, a value starting with a space becomes T at position
                                // 0, and the first piece is then empty.
                                appendField(bw, "BDAY", (cardField.mValue.replace(" ", "T").split("T")[0]).trim());
                            }
                        }
                    }
                    
                    // When the profile image file can be read, it is appended as a Base64 PHOTO
                    // block. appendField writes the header line with a single space as its value,
                    // the encoded text follows on the next line, and an extra blank line closes
                    // the block.
                    String profilePhotoPath = ImageManager.getProfileImagePath(card.mID);
                    if (profilePhotoPath != null) {
                        byte[] fileBytes = readBytesFromFile(profilePhotoPath);
                        if (fileBytes != null) {
                            appendField(bw, "PHOTO;TYPE=JPEG;ENCODING=BASE64", " ");
                            String encodedText = Base64.encode(fileBytes);
                            if (encodedText != null) {
                                bw.append(encodedText);
                                bw.append(NL);
                                bw.append(NL);
                            }
                        }
                    }
                    
                }
                
                // Close line is "END:VCARD"
                bw.append("END:VCARD").append(NL);
                // Flushes the buffered output to toPath; without this call, the end of the file
                // may never be written.
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * append field name and field value to Appendable string buffer
     * @param appendable appendable string buffer
     * @param name field name
     * @param value field value
     * @throws IOException if have write exception
     */
    public static void appendField(Appendable appendable, String name, String value) throws IOException {
        // Writes the name, then a CHARSET=UTF-8 parameter when the value fails StringUtil.isASCII,
        // then a colon, the value and CR LF; appendField(w, "NOTE", "hi") writes NOTE:hi. A null
        // or empty value writes nothing, so callers need no emptiness check. The value is written
        // untrimmed and unescaped.
        if (value != null && value.length() > 0) {
            appendable.append(name);
            if (!StringUtil.isASCII(value)){
                appendable.append(";CHARSET=UTF-8");
            }
            appendable.append(":").append(value).append(NL);
        }
    }

    /**
     * judge whether the string contains a Chinese, Japanese or Korean character
     * @param str text to check
     * @return true if any character is in one of the CJK ranges
     */
    private static boolean isCJKString(String str) {
        // Returns true at the first char inside any listed range, and false for null, for empty
        // text or when no char matches. It works on single UTF-16 chars, so ideographs stored as
        // surrogate pairs are not matched.
        if (str == null || str.length() == 0) return false;
        
        for (char c : str.toCharArray()) {
            // Chinese char
            if (
                    // CJK Ideograph Extension A, 3400-4DB5
                    ((0x3400 <= c) && (c <= 0x4DB5)) ||                    
                    // CJK Ideograph, 4E00-9FBB
                    ((0x4E00 <= c) && (c <= 0x9fbb)) ||
                    // CJK Compatibility Ideograph, F900-FA2D
                    ((0xF900 <= c) && (c <= 0xfa2d)) ||
                    // CJK Compatibility Ideograph, FA30-FA6A
                    ((0xfa30 <= c) && (c <= 0xfa6a)) ||
                    // CJK Compatibility Ideograph, FA70-FAD9
                    ((0xfa70 <= c) && (c <= 0xfad9)) ||
                    // Japanese char
                    // Halfwidth Katakana
                    ((0xff66 <= c) && (c <= 0xff9d)) ||             
                    // Halfwidth Hangul
                    ((0xffa1 <= c) && (c <= 0xffdc)) ||
                    // Bopomofo                            
                    ((0x3100 <= c) && (c <= 0x312f)) || 
                    // Hiragana                            
                    ((0x3040 <= c) && (c <= 0x309f)) ||
                    // Katakana                             
                    ((0x30a0 <= c) && (c <= 0x30ff)) ||
                    // Katakana Phonetic Extension          
                    ((0x31f0 <= c) && (c <= 0x31ff)) ||
                    // Korean char
                    // Hangul                                                   
                    ((0xac00 <= c) && (c <= 0xd7af)) ||                                             
                    ((0x1100 <= c) && (c <= 0x11ff)) ||                           
                    ((0x3130 <= c) && (c <= 0x318f)) 
                    ){
                // One matching char is enough, so mixed text such as a Latin first name with a CJK
                // last name counts as CJK.
                return true;
            }               
        }
        return false;      
 }


    
    /**
     * Builds one CardModel per VNode, in node order, each with a fresh ID from
     * CardModelManager.createUniqueID(18) and the current user as creator, owner and editor. With
     * isNormalized false, every TEL value first goes through the native JNISDK_CPN number cutter,
     * and the parsed node's value is replaced with the result.
     */
    public static ArrayList<CardModel> parserVCard(Context context, List<VNode> vNodeList, boolean isNormalized){
        
        // Never null: an empty vNodeList gives an empty list.
        ArrayList<CardModel> cardList = new ArrayList<CardModel>();
        
        CardModel currentCard = null;
        CardFieldModel currentFieldModel = null;
        CardFieldModel currentName = null;
        CardFieldModel currentOrg = null;
        
        for (VNode vCardNode : vNodeList) {
            
            // Each card is added when the next node starts, and the last one is added after the
            // loop, so the list keeps node order.
            if (currentCard != null){
                cardList.add(currentCard);
            }

            currentCard = new CardModel();
            // The ID is set before any field is built, because the name and organization holders
            // and the PHOTO file path all use it.
            currentCard.mID = CardModelManager.createUniqueID(18);
            
            // Reset for every node. mainAddress marks that the first ADR has been taken as the
            // display address, and the two flags record whether N, or ORG and TITLE data, were
            // seen.
            boolean mainAddress = false;
            boolean firstNameDefined = false, firstOrgDefined = false;
            
            // The last NICKNAME wins; it becomes a nickname field only after all properties are
            // read.
            String imNick = "";
            ArrayList<PropertyNode> propList = vCardNode.propList;
            // Add 2 name fields to handle vCard for name(N) and full name(FN) order issue
            currentName = new CardFieldModel();
            currentName.mCardID =  currentCard.mID;
            currentName.mSource = 0;
            currentName.mType = 1;
            
            // Two name holders exist because N and FN can come in either order. currentName takes
            // the first N and currentFullName takes FN, and after the loop only one of them is
            // kept as the card's main name.
            CardFieldModel currentFullName = new CardFieldModel();
            currentFullName.mCardID = currentCard.mID;
            currentFullName.mSource = 0;
            currentFullName.mType = 1;
            
            // ORG and TITLE both write into this single holder, so a card keeps at most one
            // organization, and later ORG or TITLE values overwrite earlier ones.
            currentOrg = new CardFieldModel();
            currentOrg.mCardID =  currentCard.mID;
            currentOrg.mSource = 0;
            currentOrg.mType = 100;
            
            // propIndex tracks the position for the look-ahead that URL and X-ABDATE use to read
            // the following X-ABLabel property. It is increased at the bottom of the loop for
            // every property.
            int propCount = propList.size();
            int propIndex = 0;
            for (PropertyNode propNode : propList) {
                
                if (propNode.propValue != null|| propNode.propValue.length() != 0) {
                    // Handle propName
                    
                    if ("N".equalsIgnoreCase(propNode.propName)) {
                        CardFieldModel tmpFieldModel;
                        
                        // The first N fills currentName. Any later N gets a fresh field that goes
                        // straight into list 0, ahead of the main name, which is added after the
                        // loop.
                        if (firstNameDefined == false){
                            tmpFieldModel = currentName;
                        } else{
                            tmpFieldModel = new CardFieldModel();
                            tmpFieldModel.mSource = 0;
                            tmpFieldModel.mType = 1;
                        }
                        
                        // N order: last;first;middle;prefix;suffix
                        if (propNode.propValue_vector.size() > 2){
                            int fieldIndex = 0;
                            for(String name: propNode.propValue_vector){
                                if (fieldIndex == 0) {
                                    tmpFieldModel.mData[3] = CardModelManager.filterTextOfField(name, 64);
                                } else if (fieldIndex == 1) {
                                    tmpFieldModel.mData[1] = CardModelManager.filterTextOfField(name, 64);
                                } else if (fieldIndex == 2) {
                                    tmpFieldModel.mData[2] = CardModelManager.filterTextOfField(name, 64);
                                } else if (fieldIndex == 3) {
                                    tmpFieldModel.mData[0] = CardModelManager.filterTextOfField(name, 64);
                                } else if (fieldIndex == 4) {
                                    tmpFieldModel.mData[4] = CardModelManager.filterTextOfField(name, 64);
                                }
                                fieldIndex++;
                            }
                        } else if (propNode.propValue_vector.size() == 2){
                            tmpFieldModel.mData[3] = propNode.propValue_vector.get(0);
                            tmpFieldModel.mData[1] = propNode.propValue_vector.get(1);
                        } else if (propNode.propValue_vector.size() == 1){
                            // A single component is split on comma, space or ideographic space,
                            // and pieces after the second are dropped. The first piece becomes the
                            // first name and the second the last name, so John Smith gives first
                            // John and last Smith, the reverse of the structured order.
                            String[] nameData = propNode.propValue_vector.get(0).split("[, \u3000]");
                            if (nameData != null && nameData.length > 1){
                                tmpFieldModel.mData[1] = nameData[0];
                                tmpFieldModel.mData[3] = nameData[1];
                            } else if (nameData != null && nameData.length == 1){
                                tmpFieldModel.mData[1] = nameData[0];
                            }
                        }
                       
                        
                        if (firstNameDefined == false){
                            firstNameDefined = true;
                            currentName = tmpFieldModel;
                        } else{
                            currentCard.mNormalizedFields.get(0).add(tmpFieldModel);
                        }
                    } else if ("FN".equalsIgnoreCase(propNode.propName)) {
                        currentFullName.mValue = propNode.propValue;
                    } else if ("ADR".equalsIgnoreCase(propNode.propName)) {
                        currentFieldModel = new CardFieldModel();
                        currentFieldModel.mSource = 0;
                        currentFieldModel.mType = 3;
                        currentFieldModel.mSubtype = 301;
                        // The subtype defaults to 301 and becomes 302 for HOME or 303 for OTHER.
                        // With several TYPE values, the last one that matches wins.
                        for (String type : propNode.paramMap_TYPE) {
                            if ("HOME".equalsIgnoreCase(type)){
                                currentFieldModel.mSubtype = 302;
                            } else if ("OTHER".equalsIgnoreCase(type)){
                                currentFieldModel.mSubtype = 303;
                            }    
                        }

                        // ADR order: pobox;extended;street;city;state;postal;country
                        if (propNode.propValue_vector.size() > 1){
                            int count = 0;
                            for(String name: propNode.propValue_vector){
                                if (count == 2) {
                                    currentFieldModel.mData[0] = CardModelManager.filterTextOfField(name, 256);
                                } else if (count == 3) {
                                    currentFieldModel.mData[1] = CardModelManager.filterTextOfField(name, 64);
                                } else if (count == 4) {
                                    currentFieldModel.mData[2] = CardModelManager.filterTextOfField(name, 64);
                                } else if (count == 5) {
                                    currentFieldModel.mData[3] = CardModelManager.filterTextOfField(name, 64);
                                } else if (count == 6) {
                                    currentFieldModel.mData[4] = CardModelManager.filterTextOfField(name, 64);
                                }
                                count ++;
                            }
                        } else {
                            currentFieldModel.mData[0] = propNode.propValue;
                        }
                        
                        // The first ADR of the card becomes the main address and sets
                        // mDisplayAddress from its mData; later addresses are only added to list
                        // 4.
                        if (mainAddress == false) {
                            mainAddress = true;
                            currentFieldModel.mIsMain = true;
                            currentCard.mDisplayAddress = CardModelManager.getMapSearchableAddress(currentFieldModel.mData);
                        }                
                        
                        currentCard.mNormalizedFields.get(4).add(currentFieldModel);
                    } else if ("NICKNAME".equalsIgnoreCase(propNode.propName)) {
                        imNick = propNode.propValue;
                    } else if ("NOTE".equalsIgnoreCase(propNode.propName)) {
                        
                        currentFieldModel = new CardFieldModel();
                        currentFieldModel.mSource = 0;
                        currentFieldModel.mType = 11;
                        // Notes are filtered with 4096 and each NOTE becomes its own field in list
                        // 12.
                        currentFieldModel.mValue = CardModelManager.filterTextOfField(propNode.propValue, 4096);
                        currentCard.mNormalizedFields.get(12).add(currentFieldModel);
                    } else if ("TEL".equalsIgnoreCase(propNode.propName)){
                        currentFieldModel = new CardFieldModel();
                        currentFieldModel.mSource = 0;
                        currentFieldModel.mType = 6;
                        // Runs only when isNormalized is false. The native routine cuts the number
                        // into a buffer 16 chars longer than the input, using the system country
                        // code and the auto country-code preference.
                        if (isNormalized == false) {
                            // cut phone number
                            char[] cuttedNumber = new char[propNode.propValue.length() + 16];
                            // verify country code
                            byte systemCountryCode = AddressUtil.getSystemCountryCode(AddressUtil.getDefaultCountryCode(context));
                            AppPreferenceManager pref = AppPreferenceManager.getInstance();
                            boolean isSearchingCode = pref.getAutoPhoneCountryCodeValue(context);
                            JNISDK_CPN.CutPhoneNumber(propNode.propValue.toCharArray(), cuttedNumber, systemCountryCode, isSearchingCode);
                            // trim() also strips the unused \0 slots at the end of the buffer,
                            // because it removes every char up to U+0020. The cut value replaces
                            // propValue in the parsed node itself.
                            propNode.propValue = String.valueOf(cuttedNumber).trim();
                        }
                        
                        currentFieldModel.mValue = CardModelManager.filterTextOfField(propNode.propValue, 32);
                        currentFieldModel.mSubtype = 601;
                        boolean work = false;
                        boolean home = false;
                        boolean fax = false;
                        // Each recognized TYPE overwrites the subtype, so the last one wins, but
                        // WORK, HOME and FAX are also kept as flags. Any FAX then forces 607, or
                        // 608 when HOME appears without WORK. TYPE=HOME,FAX gives 608,
                        // TYPE=WORK,HOME,FAX gives 607, and TYPE=CELL alone gives 603.
                        for (String type : propNode.paramMap_TYPE) {
                            if ("WORK".equalsIgnoreCase(type)){
                                currentFieldModel.mSubtype = 601;
                                work = true;
                            } else if ("HOME".equalsIgnoreCase(type)){
                                currentFieldModel.mSubtype = 602;
                                home = true;
                            } else if ("FAX".equalsIgnoreCase(type)){
                                currentFieldModel.mSubtype = 607;
                                fax = true;
                            } else if ("CELL".equalsIgnoreCase(type)){
                                currentFieldModel.mSubtype = 603;
                            } else if ("PAGER".equalsIgnoreCase(type)){
                                currentFieldModel.mSubtype = 606;
                            } else if ("MAIN".equalsIgnoreCase(type)){
                                currentFieldModel.mSubtype = 604;
                            } else if ("iPhone".equalsIgnoreCase(type)){
                                currentFieldModel.mSubtype = 605;
                            }
                        }
                        if (fax == true){
                            if (work == true){
                                currentFieldModel.mSubtype = 607;
                            } else if (home == true){
                                currentFieldModel.mSubtype = 608;
                            } else {
                                currentFieldModel.mSubtype = 607;
                            }
                        }                        
                        currentCard.mNormalizedFields.get(1).add(currentFieldModel);
                    } else if ("EMAIL".equalsIgnoreCase(propNode.propName)){
                        currentFieldModel = new CardFieldModel();
                        currentFieldModel.mSource = 0;
                        currentFieldModel.mType = 7;
                        currentFieldModel.mValue = CardModelManager.filterTextOfField(propNode.propValue, 128);
                        // Defaults to 703; HOME or WORK in any letter case sets 702 or 701, and
                        // the last match wins.
                        currentFieldModel.mSubtype = 703;
                        for (String type : propNode.paramMap_TYPE) {
                            if ("Home".equalsIgnoreCase(type)){
                                currentFieldModel.mSubtype = 702;
                            } else if ("Work".equalsIgnoreCase(type)){
                                currentFieldModel.mSubtype = 701;
                            }    
                        }
                        currentCard.mNormalizedFields.get(2).add(currentFieldModel);
                    }  else if ("URL".equalsIgnoreCase(propNode.propName)){
                        currentFieldModel = new CardFieldModel();
                        currentFieldModel.mSource = 0;
                        currentFieldModel.mType = 8;
                        if (propNode.propValue != null && propNode.propValue.length() > 0){
                            currentFieldModel.mValue = CardModelManager.filterTextOfField(propNode.propValue.replaceAll("http\\\\://", "").replaceAll("http://", "").replaceAll("https://", ""), 128);
                        }
                        // The subtype is 802 unless the very next property is X-ABLabel, in which
                        // case the HomePage label gives 801 and any other label gives 804. Only
                        // the next property is checked, so a label further away is ignored.
                        currentFieldModel.mSubtype = 802;
                        if (propIndex < propCount - 1){
                            PropertyNode nearNode = propList.get(propIndex + 1);
                            if ("X-ABLabel".equalsIgnoreCase(nearNode.propName)){
                                if ("_$!<HomePage>!$_".equalsIgnoreCase(nearNode.propValue)){
                                    currentFieldModel.mSubtype = 801;
                                } else {
                                    currentFieldModel.mSubtype = 804;
                                    
                                }
                            }
                        }
                        currentCard.mNormalizedFields.get(5).add(currentFieldModel);
                    } else if ("ORG".equalsIgnoreCase(propNode.propName)){
                        // Only the first two components are read: the first is both the raw mValue
                        // and, filtered, the company in mData 1, and the second is the department
                        // in mData 4. A later ORG overwrites these slots.
                        int count = 0;
                        for(String name: propNode.propValue_vector){
                            if (count == 0){
                                currentOrg.mValue = name;
                                currentOrg.mData[1] = CardModelManager.filterTextOfField(name, 128);
                                firstOrgDefined = true;
                            } else if (count == 1) {
                                currentOrg.mData[4] = CardModelManager.filterTextOfField(name, 128);
                                firstOrgDefined = true;
                                break;
                            }    
                            count ++;
                        }    
                    } else if ("TITLE".equalsIgnoreCase(propNode.propName)){
                        // TITLE alone is enough to mark the organization as defined, so a card
                        // with only a title still gets an organization field.
                        currentOrg.mData[6] = CardModelManager.filterTextOfField(propNode.propValue, 128);
                        firstOrgDefined = true;
                    } else if ("IM".equalsIgnoreCase(propNode.propName)){
                        CardFieldModel sns = new CardFieldModel();
                        sns.mSource = 0;
                        sns.mType = 9;
                        sns.mValue = CardModelManager.filterTextOfField(propNode.propValue, 128);
                        // The subtype starts at 908 and each TYPE overwrites it. Any TYPE outside
                        // the seven named X- values sets 905, and because types are checked in
                        // order the last one decides, so TYPE=X-MSN,HOME gives 905.
                        sns.mSubtype = 908;
                        
                        for (String type : propNode.paramMap_TYPE) {
                            if ("X-AIM".equalsIgnoreCase(type)){
                                sns.mSubtype = 908;
                            } else if ("X-GTALK".equalsIgnoreCase(type)){
                                sns.mSubtype = 907;
                            } else if ("X-ICQ".equalsIgnoreCase(type)){
                                sns.mSubtype = 904;
                            } else if ("X-JABBER".equalsIgnoreCase(type)){
                                sns.mSubtype = 906;
                            } else if ("X-MSN".equalsIgnoreCase(type)){
                                sns.mSubtype = 902;
                            } else if ("X-SKYPE".equalsIgnoreCase(type)){
                                sns.mSubtype = 901;
                            } else if ("X-YAHOO".equalsIgnoreCase(type)){
                                sns.mSubtype = 903;
                            } else {
                                sns.mSubtype = 905;    
                            }
                        }
                        currentCard.mNormalizedFields.get(6).add(sns);
                    } else if ("BDAY".equalsIgnoreCase(propNode.propName)){
                        currentFieldModel = new CardFieldModel();
                        currentFieldModel.mSource = 0;
                       
                        currentFieldModel.mType = 104;
                        // The date text is converted by DateTimeUtil.convertDayToDate. BDAY
                        // entries go to list 8, while ANNIVERSARY and X-ABDATE go to list 9 with
                        // subtype 1002.
                        currentFieldModel.mValue = DateTimeUtil.convertDayToDate(propNode.propValue);
                        currentCard.mNormalizedFields.get(8).add(currentFieldModel);
                    } else if ("ANNIVERSARY".equalsIgnoreCase(propNode.propName)){
                        currentFieldModel = new CardFieldModel();
                        currentFieldModel.mSource = 0;
                        currentFieldModel.mType = 10;
                        currentFieldModel.mSubtype = 1002;
                        currentFieldModel.mValue = DateTimeUtil.convertDayToDate(propNode.propValue);
                        currentCard.mNormalizedFields.get(9).add(currentFieldModel);
                    } else if ("X-ABDATE".equalsIgnoreCase(propNode.propName)){
                        currentFieldModel = new CardFieldModel();
                        currentFieldModel.mSource = 0;
                        currentFieldModel.mType = 10;
                        currentFieldModel.mSubtype = 1002;
                        if (propIndex < propCount - 1){
                            PropertyNode nearNode = propList.get(propIndex + 1);
                            if ("X-ABLabel".equalsIgnoreCase(nearNode.propName)){
                                if ("_$!<Anniversary>!$_".equalsIgnoreCase(nearNode.propValue)){
                                    currentFieldModel.mSubtype = 1002;
                                }
                            }
                            
                        }
                        currentFieldModel.mValue = DateTimeUtil.convertDayToDate(propNode.propValue);
                        currentCard.mNormalizedFields.get(9).add(currentFieldModel);
                    } else if ("X-GTALK".equalsIgnoreCase(propNode.propName)){
                        // Each X- property from here on maps directly to one fixed subtype in list
                        // 6, filtered with 128, matching the values the IM branch derives from
                        // TYPE parameters.
                        currentFieldModel = new CardFieldModel();
                        currentFieldModel.mSource = 0;
                        currentFieldModel.mType = 9;
                        currentFieldModel.mValue = CardModelManager.filterTextOfField(propNode.propValue, 128);
                        currentFieldModel.mSubtype = 907;    
                        currentCard.mNormalizedFields.get(6).add(currentFieldModel);
                    } else if ("X-AIM".equalsIgnoreCase(propNode.propName)){
                        currentFieldModel = new CardFieldModel();
                        currentFieldModel.mSource = 0;
                        currentFieldModel.mType = 9;
                        currentFieldModel.mValue = CardModelManager.filterTextOfField(propNode.propValue, 128);
                        currentFieldModel.mSubtype = 908;    
                        currentCard.mNormalizedFields.get(6).add(currentFieldModel);
                    } else if ("X-YAHOO".equalsIgnoreCase(propNode.propName)){
                        currentFieldModel = new CardFieldModel();
                        currentFieldModel.mSource = 0;
                        currentFieldModel.mType = 9;
                        currentFieldModel.mValue = CardModelManager.filterTextOfField(propNode.propValue, 128);
                        currentFieldModel.mSubtype = 903;    
                        currentCard.mNormalizedFields.get(6).add(currentFieldModel);    
                    } else if ("X-SKYPE".equalsIgnoreCase(propNode.propName)){
                        currentFieldModel = new CardFieldModel();
                        currentFieldModel.mSource = 0;
                        currentFieldModel.mType = 9;
                        currentFieldModel.mValue = CardModelManager.filterTextOfField(propNode.propValue, 128);
                        currentFieldModel.mSubtype = 901;    
                        currentCard.mNormalizedFields.get(6).add(currentFieldModel);        
                    } else if ("X-QQ".equalsIgnoreCase(propNode.propName)){
                        currentFieldModel = new CardFieldModel();
                        currentFieldModel.mSource = 0;
                        currentFieldModel.mType = 9;
                        currentFieldModel.mValue = CardModelManager.filterTextOfField(propNode.propValue, 128);
                        currentFieldModel.mSubtype = 905;    
                        currentCard.mNormalizedFields.get(6).add(currentFieldModel);        
                    } else if ("X-MSN".equalsIgnoreCase(propNode.propName)){
                        currentFieldModel = new CardFieldModel();
                        currentFieldModel.mSource = 0;
                        currentFieldModel.mType = 9;
                        currentFieldModel.mValue = CardModelManager.filterTextOfField(propNode.propValue, 128);
                        currentFieldModel.mSubtype = 902;    
                        currentCard.mNormalizedFields.get(6).add(currentFieldModel);        
                    } else if ("X-ICQ".equalsIgnoreCase(propNode.propName)){
                        currentFieldModel = new CardFieldModel();
                        currentFieldModel.mSource = 0;
                        currentFieldModel.mType = 9;
                        currentFieldModel.mValue = CardModelManager.filterTextOfField(propNode.propValue, 128);
                        currentFieldModel.mSubtype = 904;    
                        currentCard.mNormalizedFields.get(6).add(currentFieldModel);        
                    } else if ("X-JABBER".equalsIgnoreCase(propNode.propName)){
                        currentFieldModel = new CardFieldModel();
                        currentFieldModel.mSource = 0;
                        currentFieldModel.mType = 9;
                        currentFieldModel.mValue = CardModelManager.filterTextOfField(propNode.propValue, 128);
                        currentFieldModel.mSubtype = 906;    
                        currentCard.mNormalizedFields.get(6).add(currentFieldModel);    
                    } else if ("X-PHONETIC-FIRST-NAME".equalsIgnoreCase(propNode.propName)){
                        // Phonetic names land in mData 5 and 7 of whatever currentName holds at
                        // that moment. If no N appears, currentName is dropped after the loop and
                        // these values are not kept.
                        currentName.mData[5] = propNode.propValue;
                    } else if ("X-PHONETIC-LAST-NAME".equalsIgnoreCase(propNode.propName)){
                        currentName.mData[7] = propNode.propValue;
                    } else if ("SOUND".equalsIgnoreCase(propNode.propName)){
                        // SOUND is split like a one-part N into mData 5 and 7 of currentFullName,
                        // which survives only when the card has no N property.
                        String[] _phoneticName = propNode.propValue.split("[, \u3000]");
                        if (_phoneticName != null && _phoneticName.length > 1){
                            currentFullName.mData[5] = CardModelManager.filterTextOfField(_phoneticName[0], 64);
                            currentFullName.mData[7] = CardModelManager.filterTextOfField(_phoneticName[1], 64);
                        } else if (_phoneticName != null && _phoneticName.length == 1){
                            currentFullName.mData[5] = CardModelManager.filterTextOfField(_phoneticName[0], 64);
                        }
                    } else if ("PHOTO".equalsIgnoreCase(propNode.propName)){
                        
                        // The decoded image is written to the profile image path for the new card
                        // ID during parsing, whether or not the caller later stores the card.
                        // Decode and write errors are printed, and the card is kept without a
                        // photo.
                        if (propNode.propValue != null) {
                            // Decode the Base64 photo and save it as the profile image
                            byte[] bitmapBytes = null;
                            try {
                                bitmapBytes = Base64.decode(propNode.propValue);
                                if (bitmapBytes != null) {
                                    writeBytesToFile(ImageManager.getProfileImagePath(currentCard.mID), bitmapBytes);
                                }
                            } catch (Base64DecoderException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                propIndex++;
                
            }
            
            // No N property: derive first and last name from the full name
            if (firstNameDefined == false){
               
                // Runs only when there was no N, and derives the first and last name from FN. A
                // value accepted by StringUtil.isJKPhonetic goes whole into the first name.
                if (StringUtil.isJKPhonetic(currentFullName.mValue)){
                    currentFullName.mData[1] = currentFullName.mValue;
                } else if (isCJKString(currentFullName.mValue)){
                    // A CJK full name with no separator is split by length. More than three chars
                    // give a two-char last name, two or three chars give a one-char last name, and
                    // a single char becomes the last name: a four-char name gives two chars for
                    // each part.
                    if (!(currentFullName.mValue.contains(",") || currentFullName.mValue.contains("\u3000") || currentFullName.mValue.contains(" "))){
                        if (currentFullName.mValue.length() > 3){
                            currentFullName.mData[3] = currentFullName.mValue.substring(0, 2);
                            currentFullName.mData[1] = currentFullName.mValue.substring(2);
                        } else if (currentFullName.mValue.length() > 1){
                            currentFullName.mData[3] = currentFullName.mValue.substring(0, 1);
                            currentFullName.mData[1] = currentFullName.mValue.substring(1);
                        } else {
                            currentFullName.mData[3] = currentFullName.mValue;
                        }
                    } else {
                        // A CJK name with a separator is split on comma, space or ideographic
                        // space; the first piece becomes the first name and the second the last
                        // name.
                        String[] nickNameData = currentFullName.mValue.split("[, \u3000]");
                        if (nickNameData != null && nickNameData.length > 1){
                            currentFullName.mData[1] = nickNameData[0];
                            currentFullName.mData[3] = nickNameData[1];
                        } else if (nickNameData != null && nickNameData.length == 1){
                            currentFullName.mData[1] = nickNameData[0];
                        } else {
                            currentFullName.mData[3] = currentFullName.mValue;
                        }
                    }
                } else{                    
                    // For other names, the first piece becomes the first name, and the remaining
                    // pieces are joined with single spaces as the last name, so Mary Ann Lee gives
                    // first Mary and last Ann Lee. A double space keeps its empty piece's
                    // separator, so John  Smith gives last name ' Smith'. A null FN sets the first
                    // name to null.
                    String[] nickNameData = (currentFullName.mValue != null) ? currentFullName.mValue.split("[, \u3000]") : null;
                    if (nickNameData != null && nickNameData.length > 1){
                        currentFullName.mData[3] = "";
                        currentFullName.mData[1] = nickNameData[0];
                        for (int i = 1; i < nickNameData.length; i++){
                            String nameStr = nickNameData[i];
                            if (nameStr != null && nameStr.length() > 0){
                                currentFullName.mData[3] += nickNameData[i];
                            }
                            if (i < nickNameData.length - 1 ){
                                currentFullName.mData[3] += " ";
                            }
                        }
                    } else if (nickNameData != null && nickNameData.length == 1){
                        currentFullName.mData[1] = nickNameData[0];
                    } else {
                        currentFullName.mData[1] = currentFullName.mValue;
                    }
                }
                currentFullName.mData[1] = currentFullName.mData[1];
                currentFullName.mData[3] = currentFullName.mData[3];
                // Set even when neither N nor FN was present, so every card gets a name field in
                // list 0.
                firstNameDefined = true;
            } else {
                // When there is an N, the FN text is discarded and the structured N becomes the
                // card's main name.
                currentFullName = currentName;
            }
                
            // A non-empty nickname becomes a type-105 field in list 10, the list both exporters
            // read for NICKNAME.
            if (imNick !=  null && imNick.length() > 0){
                CardFieldModel nickName = new CardFieldModel();
                nickName.mType = 105;
                nickName.mSource = 0;
                nickName.mValue = imNick;
                currentCard.mNormalizedFields.get(10).add(nickName);
            }
            
            // Always true by this point. The main name is added last to list 0, and its first and
            // last slots become mFirstName and mLastName.
            if (firstNameDefined == true){
                currentCard.mNormalizedFields.get(0).add(currentFullName);
                currentCard.mFirstName = currentFullName.mData[1];
                currentCard.mLastName = currentFullName.mData[3];
            }
            
            // The organization is added only when ORG or TITLE supplied data. mDisplayCompany
            // takes the company slot, which stays null when only a title or a department was
            // given.
            if (firstOrgDefined == true){
                currentOrg.mType = 100;
                currentCard.mNormalizedFields.get(3).add(currentOrg);
                currentCard.mDisplayCompany = currentOrg.mData[1];
            }
            
            // Creator, owner and editor are all the logged-in user from AppPreferenceManager.
            // Created and modified time share one timestamp string, and importVCard passes that
            // modified time to Sync.
            currentCard.mCreatorGuid = AppPreferenceManager.getInstance().getUserGUID(context);
            currentCard.mCreatorName = AppPreferenceManager.getInstance().getUserName(context);
            currentCard.mOwnerGuid = currentCard.mCreatorGuid;
            currentCard.mOwnerName = currentCard.mCreatorName;
            currentCard.mEditorGuid = currentCard.mCreatorGuid;
            currentCard.mEditorName = currentCard.mCreatorName;
            currentCard.mCreatedTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
            currentCard.mModifiedTime = currentCard.mCreatedTime;
        }
        // Adds the final card; with an empty node list currentCard is still null and nothing is
        // added.
        if (currentCard != null) {
            cardList.add(currentCard);
        }
        
        
        return cardList;
    }

    private static boolean writeBytesToFile(String filePath, byte[] bytes) throws IOException {
        return writeBytesToFile(new File(filePath), bytes);
    }

    /**
     * Overwrites the file with all the bytes and returns true on success. Failures while opening
     * or writing propagate as IOException, while flush or close errors in the finally block are
     * only logged.
     */
    private static boolean writeBytesToFile(File file, byte[] bytes) throws IOException {
        BufferedOutputStream bos = null;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);

        } finally {
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("FileUtils", "Exception: " + e.getMessage());
                }
            }
        }
        return true;
    }
    
    private static byte[] readBytesFromFile(String filePath) {
        return readBytesFromFile(new File(filePath));

    }

    /**
     * Returns the whole file, or null when the file is missing, longer than Integer.MAX_VALUE
     * bytes, cannot be opened, or ends before its reported length.
     */
    private static byte[] readBytesFromFile(File file) {
        if (!isReadableFile(file)) {
            return null;
        }
        try {
            int bytesRead;
            int totalBytesRead;
            // isReadableFile has already rejected lengths above Integer.MAX_VALUE, so the cast
            // keeps the full value.
            int bytesLength = (int) file.length();

            byte[] fileBytes = new byte[bytesLength];

            InputStream iStream = new FileInputStream(file);
            totalBytesRead = 0;
            // One read may return fewer bytes than asked for, so read is called until the buffer
            // is full. A result of -1 ends the loop early, and the length check below then fails.
            while (totalBytesRead < bytesLength && 
                    (bytesRead = iStream.read(fileBytes, totalBytesRead, bytesLength - totalBytesRead)) >= 0) {
                totalBytesRead += bytesRead;
            }
            iStream.close();

            // A short read is raised as an IOException and caught just below, so the caller sees
            // null rather than a partly filled array.
            if (totalBytesRead != bytesLength) {
                throw new IOException("Could not completely read file " + file.getName()); 
            }
            return fileBytes;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("FileUtils", "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("FileUtils", "IOException: " + e.getMessage());
        }
        return null;
    }
    
    /**
     * Checks only that the file exists and that its length fits in an int; read permission is not
     * tested, so an unreadable file still passes and the open in readBytesFromFile then fails. An
     * oversize file is logged through a thrown and caught IOException and reported as false.
     */
    private static boolean isReadableFile(File file) {
        if (!isFileExists(file)) {
            return false;
        }
        try {
            long bytesLength = file.length();
            if (bytesLength > Integer.MAX_VALUE) {
                throw new IOException("Could not completely read file " + file.getName() + " as it is too long (" + 
                        bytesLength + " bytes, max supported " + Integer.MAX_VALUE + ").");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    
    /**
     * A null file counts as missing, so the readers return null for it instead of throwing.
     */
    private static boolean isFileExists(File file) {
        return (file != null && file.exists());
    }
}
