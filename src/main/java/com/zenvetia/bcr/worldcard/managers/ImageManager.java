/*
 * Builds file paths for a card's stored images from its guid, and loads, caches, deletes, renders
 * and shrinks those images. The path helpers define the file names. Most load methods build a path
 * with them, check that the file exists and return null when it does not, and deleteCardAllImage
 * removes several of the same paths. loadThumbnailForLayout reads a cached thumbnail first and
 * writes one on a miss, so later calls hit the cache. The create*Image methods inflate a layout,
 * fill it from a CardModel and render it to a bitmap, while limitCardImageSize rewrites oversized
 * JPEG files in place or into a copy.
 */
package com.zenvetia.bcr.worldcard.managers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageManager {
    private static final String TAG = "ImageManager";

    /**
     * The virtual image is stored as <guid>.jpg in IMAGES_PATH, while the other IMAGES_PATH
     * helpers insert a suffix before .jpg, so one guid maps to several distinct files.
     */
    public static String getVirtualImagePath(String guid) {
        return FileManager.IMAGES_PATH + guid + ".jpg";
    }

    /**
     * For guid "a1" this gives IMAGES_PATH + "a1Front.jpg" or "a1Back.jpg". The loaders and
     * deleteCardAllImage rebuild these names, so changing the scheme leaves existing files
     * unreachable.
     */
    public static String getCardImagePath(String guid, boolean isFront) {
        return FileManager.IMAGES_PATH + guid + (isFront ? "Front" : "Back") + ".jpg";
    }

    /**
     * The side string is appended as given, so "LOGO" yields TEMP_IMAGE_PATH + guid + "LOGO.jpg".
     * loadPublicCardImageForLayout passes only FRONT, REAR or LOGO.
     */
    public static String getPublicCardImagePath(String guid, String side) {
        return FileManager.TEMP_IMAGE_PATH + guid + side + ".jpg";
    }

    public static String getSyncCardImagePath(String guid) {
        return FileManager.IMAGES_PATH + guid + "Sync.jpg";
    }

    public static String getTempLoadImagePath(String guid) {
        return FileManager.IMAGES_PATH + guid + "Load.jpg";
    }

    public static String getTempCardImagePath(String guid, boolean isFront) {
        // Temporary copies put "_TMP_" between the guid and the side, for example
        // "a1_TMP_Front.jpg".
        return FileManager.IMAGES_PATH + guid + "_TMP_" + (isFront ? "Front" : "Back") + ".jpg";
    }

    public static String getCardBitmapPath(String guid, boolean isFront) {
        // Unlike the other helpers, this path lives under BITMAPS_PATH and has no extension.
        return FileManager.BITMAPS_PATH + guid + (isFront ? "Front" : "Back");
    }

    public static String getProfileImagePath(String guid) {
        return FileManager.IMAGES_PATH + guid + "Photo.jpg";
    }

    public static String getThumbnailPath(String guid) {
        // loadThumbnailForLayout writes its cache file as THUMBNAILS_PATH plus guid +
        // "_thumb.jpg", so this name must stay equal to that one or the cache is never found.
        return FileManager.THUMBNAILS_PATH + guid + "_thumb.jpg";
    }

    public static Bitmap loadCardImageForLayout(String guid, boolean isFront, int maxWidth,
            int maxHeight) {
        // Returns null when the side's image file is missing; otherwise the bitmap is sampled down
        // to fit within maxWidth by maxHeight.
        String path = getCardImagePath(guid, isFront);
        if (FileUtil.isFileExists(path)) {
            return BitmapUtil.loadBitmapAndSizeLimitBySampling(path, maxWidth, maxHeight);
        } else {
            return null;
        }
    }

    /**
     * Works like loadCardImageForLayout but takes any path directly instead of deriving one from a
     * guid.
     */
    public static Bitmap loadCardImageFileForLayout(String path, int maxWidth, int maxHeight) {
        if (FileUtil.isFileExists(path)) {
            return BitmapUtil.loadBitmapAndSizeLimitBySampling(path, maxWidth, maxHeight);
        } else {
            return null;
        }
    }

    public static Bitmap loadPublicCardImageForLayout(String guid, String side, int maxWidth,
            int maxHeight) {
        // Side matching ignores case. Any value other than REAR or LOGO falls back to the FRONT
        // file, and a null side throws NullPointerException at equalsIgnoreCase.
        String path = getPublicCardImagePath(guid, "FRONT");
        if (side.equalsIgnoreCase("REAR")) {
            path = getPublicCardImagePath(guid, "REAR");
        } else if (side.equalsIgnoreCase("LOGO")) {
            path = getPublicCardImagePath(guid, "LOGO");
        }

        if (FileUtil.isFileExists(path)) {
            return BitmapUtil.loadBitmapAndSizeLimitBySampling(path, maxWidth, maxHeight);
        } else {
            return null;
        }
    }

    public static Bitmap loadClearCardImageForLayout(String guid, boolean isFront,
            int desiredWidth, int desiredHeight) {
        // Loads through BitmapUtil.loadClearBitmapForLayout with desired sizes rather than
        // sampling limits, and returns null when the file is absent.
        String path = getCardImagePath(guid, isFront);
        if (FileUtil.isFileExists(path)) {
            return BitmapUtil.loadClearBitmapForLayout(path, desiredWidth, desiredHeight);
        } else {
            return null;
        }
    }

    public static Bitmap loadProfileImageForLayout(String guid, int desiredWidth, int desiredHeight) {
        String path = getProfileImagePath(guid);
        if (FileUtil.isFileExists(path)) {
            return BitmapUtil.loadClearBitmapForLayout(path, desiredWidth, desiredHeight);
        } else {
            return null;
        }
    }

    public static Bitmap loadProfileImageForMyCard(String path, int desiredWidth, int desiredHeight) {

        if (FileUtil.isFileExists(path)) {
            return BitmapUtil.loadClearBitmapForLayout(path, desiredWidth, desiredHeight);
        } else {
            return null;
        }
    }

    public static Bitmap loadPublicProfileImageForLayout(String guid, int desiredWidth,
            int desiredHeight) {
        // Reads the public LOGO file, the same one createFakeCardImage shows on the back of a
        // card.
        String path = getPublicCardImagePath(guid, "LOGO");
        if (FileUtil.isFileExists(path)) {
            return BitmapUtil.loadClearBitmapForLayout(path, desiredWidth, desiredHeight);
        } else {
            return null;
        }
    }

    public static Bitmap loadThumbnailForLayout(Context context, String guid) {
        // Sources are tried in order: the cached thumbnail, then the profile photo, then the front
        // card image. A cache hit is returned without resizing.
        String thumbPath = getThumbnailPath(guid);
        String profilePath = getProfileImagePath(guid);
        String cardImagePath = getCardImagePath(guid, true);
        if (FileUtil.isFileExists(thumbPath)) {
            // try to load thumbnail
            return BitmapUtil.loadBitmap(thumbPath);
        }

        Bitmap bitmap = null;
        // The avatar dimension goes through convertDpToPixel and is capped at 600. For example, 48
        // at densityDpi 320 becomes 96 pixels, and anything computing above 600 is clamped to 600.
        int thumbnailWidth = Math.min(
                (int)convertDpToPixel(context.getResources().getDimension(
                        R.dimen.width_cardholder_entry_avatar), context), 600 /* max thumb size */);
        int thumbnailHeight = Math.min(
                (int)convertDpToPixel(context.getResources().getDimension(
                        R.dimen.height_cardholder_entry_avatar), context), 600 /* max thumb size */);

        // The photo wins over the card image whenever it exists and decodes.
        if(FileUtil.isFileExists(profilePath)) {
            // try to load profile image (photo) first
            bitmap = BitmapUtil.loadClearBitmapForLayout(
                    profilePath, thumbnailWidth, thumbnailHeight);
            // The thumbnail is written only after a successful decode, so a failed decode leaves
            // no cache file and the next call retries.
            if(bitmap != null) {
                // create thumbnail now
                BitmapUtil.saveBitmapToJPG(bitmap, FileManager.THUMBNAILS_PATH, guid +"_thumb.jpg");
                return bitmap;
            }
        }

        // The front card image is used when there is no photo or the photo fails to decode.
        if(FileUtil.isFileExists(cardImagePath)) {
            // try to load card image instead
            bitmap = BitmapUtil.loadClearBitmapForLayout(
                    cardImagePath, thumbnailWidth, thumbnailHeight);
            if(bitmap != null) {
                // create thumbnail now
                BitmapUtil.saveBitmapToJPG(bitmap, FileManager.THUMBNAILS_PATH, guid +"_thumb.jpg");
                return bitmap;
            }
        }

        // Reached only when neither source produced a bitmap, so this returns null.
        return bitmap;
    }

    public static boolean deleteCardImage(String guid, boolean isFront) {
        String path = getCardImagePath(guid, isFront);
        return FileUtil.deleteFile(path);
    }

    public static boolean deleteProfileImage(String guid) {
        String path = getProfileImagePath(guid);
        return FileUtil.deleteFile(path);
    }

    public static boolean deleteThumbnail(String guid) {
        String path = getThumbnailPath(guid);
        return FileUtil.deleteFile(path);
    }

    public static void deleteCardAllImage(String guid) {
        // A null or empty guid does nothing, so paths made from the folder prefix alone, such as
        // IMAGES_PATH + "Front.jpg", are never deleted. The result of each delete is ignored.
        if(guid != null && guid.length() > 0) {
            FileUtil.deleteFile(ImageManager.getCardImagePath(guid, true));
            FileUtil.deleteFile(ImageManager.getCardImagePath(guid, false));
            FileUtil.deleteFile(ImageManager.getCardBitmapPath(guid, true));
            FileUtil.deleteFile(ImageManager.getCardBitmapPath(guid, false));
            ImageManager.deleteProfileImage(guid);
            ImageManager.deleteThumbnail(guid);
        }
    }
    
    public static String getLogoPhotoPath(int index) {
        // Index 2 gives TEMP_PATH + "/photo2.jpg".
        return FileManager.TEMP_PATH + "/photo" + index + ".jpg";
    }
    
    public static Bitmap createDeletedCardImage(Context context, LayoutInflater inflater) {
        // Inflated with a null parent, so the view belongs to no visible hierarchy; it is rendered
        // to a bitmap sized by width_FakeCard and height_FakeCard.
        ViewGroup deletedCardView = (ViewGroup) inflater.inflate(R.layout.deleted_card, null);

        ImageView fakeCardThumbnail = (ImageView)deletedCardView.findViewById(R.id.fake_card_thumbnail);
        fakeCardThumbnail.setImageResource(R.drawable.ic_no_profile_editor);
        TextView fakeCardName = (TextView)deletedCardView.findViewById(R.id.fake_card_name);
        fakeCardName.setText(R.string.Tip_NoCard_Deleted);

        return BitmapUtil.createBitmapFromView(deletedCardView, (int) context.getResources()
                .getDimension(R.dimen.width_FakeCard), (int) context.getResources().getDimension(
                R.dimen.height_FakeCard));
    }


    public static Bitmap createNoCardImage(Context context, LayoutInflater inflater) {
        // Renders the same layout as createDeletedCardImage, but leaves the name line empty
        // instead of showing the deleted-card tip.
        ViewGroup deletedCardView = (ViewGroup) inflater.inflate(R.layout.deleted_card, null);

        ImageView fakeCardThumbnail = (ImageView)deletedCardView.findViewById(R.id.fake_card_thumbnail);
        fakeCardThumbnail.setImageResource(R.drawable.ic_no_profile_editor);
        TextView fakeCardName = (TextView)deletedCardView.findViewById(R.id.fake_card_name);
        fakeCardName.setText("");

        return BitmapUtil.createBitmapFromView(deletedCardView, (int) context.getResources()
                .getDimension(R.dimen.width_FakeCard), (int) context.getResources().getDimension(
                R.dimen.height_FakeCard));
    }

    public static Bitmap createFakeCardImage(Context context, LayoutInflater inflater, CardModel card,
            boolean isPrivate, boolean isFront) {

        ViewGroup fakeCardView = (ViewGroup) inflater.inflate(R.layout.fake_card, null);
        ImageView fakeCardThumbnail = (ImageView)fakeCardView.findViewById(R.id.fake_card_thumbnail);
        Bitmap bmp;
        // The front shows the private profile photo, and the back shows the public LOGO image.
        // Both are sized to the card viewer profile dimensions.
        if(isFront) {
            bmp = ImageManager.loadProfileImageForLayout(card.mID, (int) context.getResources()
                    .getDimension(R.dimen.width_cardviewer_profile), (int) context.getResources()
                    .getDimension(R.dimen.height_cardviewer_profile));
        } else {
            bmp = ImageManager.loadPublicCardImageForLayout(card.mID, "LOGO", (int) context
                    .getResources().getDimension(R.dimen.width_cardviewer_profile),
                    (int) context.getResources().getDimension(R.dimen.height_cardviewer_profile));
        }

        // When no image file exists, the placeholder drawable is shown instead.
        if(bmp == null) {
            fakeCardThumbnail.setImageResource(R.drawable.ic_no_profile_editor);
        } else {
            fakeCardThumbnail.setImageBitmap(bmp);
        }

        // field groups: 0 names, 1 phones, 2 emails, 3 companies, 4 addresses, 5 urls
        TextView fakeCardName = (TextView)fakeCardView.findViewById(R.id.fake_card_name);
        // Groups 0 to 5 are read without checks, so mNormalizedFields must hold a non-null group
        // at each of those indexes. Only the first entry of a group is used for the name.
        if (card.mNormalizedFields.get(0).size() > 0) {
            CardFieldModel fakeCardNameData = card.mNormalizedFields.get(0).get(0);

            // Private cards combine mData[1], mData[2] and mData[3] through CardModelManager, and
            // public cards show the stored mValue.
            if(isPrivate) {
                fakeCardName.setText(CardModelManager.getCombinedFullName(context,
                        fakeCardNameData.mData[1], fakeCardNameData.mData[2],
                        fakeCardNameData.mData[3]));
            } else {
                fakeCardName.setText(fakeCardNameData.mValue);
            }
        }

        TextView fakeCardCompany = (TextView)fakeCardView.findViewById(R.id.fake_card_company);

        TextView fakeCardDepartment = (TextView) fakeCardView
                .findViewById(R.id.fake_card_department);
        TextView fakeCardJobTitle = (TextView)fakeCardView.findViewById(R.id.fake_card_job_title);
        // The first company entry supplies the company from mData[1], the department from mData[4]
        // and the job title from mData[6], so its mData needs at least 7 slots.
        if (card.mNormalizedFields.get(3).size() > 0) {
            CardFieldModel fakeCardCompanyName = card.mNormalizedFields
                    .get(3).get(0);
            fakeCardCompany.setText(fakeCardCompanyName.mData[1]);
            fakeCardDepartment.setText(fakeCardCompanyName.mData[4]);
            fakeCardJobTitle.setText(fakeCardCompanyName.mData[6]);
        }

        TextView fakeCardMobile = (TextView)fakeCardView.findViewById(R.id.fake_card_mobile);
        // There is no break, so when several phones have subtype 603 the last one is shown.
        for(CardFieldModel cfm : card.mNormalizedFields.get(1)) {
            if(cfm.mSubtype == 603) { // mobile
                fakeCardMobile.setText(cfm.mValue);
            }
        }

        TextView fakeCardAddress = (TextView)fakeCardView.findViewById(R.id.fake_card_address1);
        String address1 = "";
        String address2= "";

        // The first address with subtype 301 wins. If none has that subtype, the first address is
        // used.
        for(int i=0; i< card.mNormalizedFields.get(4).size(); ++i) {
            CardFieldModel cardAddressFM = card.mNormalizedFields.get(4).get(i);
            if(i == 0) {
                address2 = cardAddressFM.mValue;
            }
            if(cardAddressFM.mSubtype == 301) {
                address1 = cardAddressFM.mValue;
                break;
            }
        }

        if(StringUtil.isValid(address1)) {
            fakeCardAddress.setText(address1);
        } else {
            fakeCardAddress.setText(address2);
        }

        TextView fakeCardPhone = (TextView)fakeCardView.findViewById(R.id.fake_card_phone);

        address1 = "";
        address2= "";
        String address3 = "";
        // The first phone of subtype 601 or 602 becomes the "Tel:" text, and the first of subtype
        // 607 or 608 becomes the "Fax:" text. The first phone of any subtype is kept as a
        // fallback.
        for(int i=0; i< card.mNormalizedFields.get(1).size(); ++i) {
            CardFieldModel cardAddressFM = card.mNormalizedFields.get(1).get(i);
            if(i == 0) {
                address2 = cardAddressFM.mValue;
            }
            if(!StringUtil.isValid(address1) && (cardAddressFM.mSubtype == 601 ||
                    cardAddressFM.mSubtype == 602)) {
                address1 = "Tel: " + cardAddressFM.mValue;
            }

            if(!StringUtil.isValid(address3) && (cardAddressFM.mSubtype == 607 ||
                    cardAddressFM.mSubtype == 608)) {
                address3 = "Fax: " + cardAddressFM.mValue;
            }
        }

        // fall back to the first phone when there is no telephone number
        if(!StringUtil.isValid(address1)) {
            address1 = address2;
        }
        // Example: phones [603 "111", 601 "222", 607 "333"] give "Tel: 222" and "Fax: 333", shown
        // as "Tel: 222  Fax: 333". Without a 601 or 602 phone, the raw first phone "111" appears
        // without a prefix.
        fakeCardPhone.setText((StringUtil.isValid(address1) ? address1 + "  " : address1) + address3);

        TextView fakeCardEmail = (TextView)fakeCardView.findViewById(R.id.fake_card_email);

        address1 = "";
        address2= "";
        // Emails of subtype 701 are preferred; otherwise the first email is shown.
        for(int i=0; i< card.mNormalizedFields.get(2).size(); ++i) {
            CardFieldModel cardAddressFM = card.mNormalizedFields.get(2).get(i);
            if(i == 0) {
                address2 = cardAddressFM.mValue;
            }
            if(cardAddressFM.mSubtype == 701) {
                address1 = cardAddressFM.mValue;
                break;
            }
        }

        if(StringUtil.isValid(address1)) {
            fakeCardEmail.setText(address1);
        } else {
            fakeCardEmail.setText(address2);
        }

        TextView fakeCardWebsite = (TextView)fakeCardView.findViewById(R.id.fake_card_website);

        address1 = "";
        address2= "";
        // Websites of subtype 802 are preferred; otherwise the first website is shown.
        for(int i=0; i< card.mNormalizedFields.get(5).size(); ++i) {
            CardFieldModel cardAddressFM = card.mNormalizedFields.get(5).get(i);
            if(i == 0) {
                address2 = cardAddressFM.mValue;
            }
            if(cardAddressFM.mSubtype == 802) {
                address1 = cardAddressFM.mValue;
                break;
            }
        }

        if(StringUtil.isValid(address1)) {
            fakeCardWebsite.setText(address1);
        } else {
            fakeCardWebsite.setText(address2);
        }



        return BitmapUtil.createBitmapFromView(fakeCardView, (int) context.getResources()
                .getDimension(R.dimen.width_FakeCard), (int) context.getResources().getDimension(
                R.dimen.height_FakeCard));
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The formula uses densityDpi with 160 as the baseline, so 48 dp at 320 dpi gives 96 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // This is the inverse of convertDpToPixel: 96 px at 320 dpi gives 48 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Limit the card image to at most 720 pixels on each side, overwriting the file.
     */
    public static void limitCardImageSize(String filePath) {
        Log.i("ZenveTia", "limitCardImageSize");
        if (FileUtil.isFileExists(filePath)) {
            BitmapFactory.Options options = BitmapUtil.getSizeOptions(filePath);
            final float MAX_SIZE = 720.0f;
            // Only the header sizes are read here. For a 1440x960 image, the ratio is min(0.5,
            // 0.75) = 0.5, so the target is 720x480 with the aspect ratio kept.
            float ratio = Math.min(MAX_SIZE / options.outWidth, MAX_SIZE
                    / options.outHeight);
            // A ratio of 1 or more means both sides already fit, so the file is left untouched.
            if (ratio < 1.f) {
                Log.i("ZenveTia", "limitCardImageSize: [" + MAX_SIZE + "][" + ratio + "]");
                // Loading the bitmap
                Bitmap bitmap = BitmapUtil.loadBitmapAndResizing(filePath, options.outWidth * ratio,
                        options.outHeight * ratio);

                // Saving to the same path
                BitmapUtil.saveBitmapToJPG(bitmap, filePath, 90);

                // The bitmap is recycled only after saving, since saveBitmapToJPG still reads its
                // pixels.
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Copies filePath to outputFilePathName, then makes up to `times` passes. Each pass stops if
     * the output is at most 150 KB, otherwise it re-encodes the source into the output at a lower
     * quality. When times is zero or less, the output is just the copy.
     */
    public static void limitCardImageSize(String filePath, int times, String outputFilePathName) {

        if (FileUtil.isFileExists(filePath)) {
            FileUtil.copyFile(filePath, outputFilePathName);
        } else {
            return;
        }

        for (int i = 0; i < times; i++) {
            File output_file = new File(outputFilePathName);
            // The size check runs before each encode, so the file written by the last pass is left
            // as it is.
            if (output_file.length() <= 150 * 1024) { /* at most 150 KB */
                return;
            }

            // Re-encode the source image into the output file at a lower quality
            Bitmap bitmap = null;
            FileOutputStream fos = null;
            try {
                // Every pass decodes the original source, not the previous output, so quality
                // losses do not stack.
                bitmap = BitmapFactory.decodeFile(filePath);
                fos = new FileOutputStream(new File(outputFilePathName));
                // Quality steps by pass index: 70, 55, 40, 25, 10, then 5 from the sixth pass
                // onward.
                bitmap.compress(Bitmap.CompressFormat.JPEG, Math.max(70 - i * 15, 5), fos);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                // Both the bitmap and the stream are released on every pass, whether or not the
                // encode succeeded.
                if (bitmap != null) {
                    bitmap.recycle();
                }

                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
