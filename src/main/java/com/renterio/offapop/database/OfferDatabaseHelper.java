/*
 * Keeps the app's offer data in a local SQLite database behind one shared helper. Insert methods
 * write parsed server responses and locally captured offers into their tables, each batch inside
 * one transaction. Read methods turn joined queries back into model lists with counts, icons,
 * labels and reformatted dates. Offers move through status columns: server stays 0 for a local
 * offer until insertOfferServer or markOfferServerSynced sets 1, NLU_flag goes from 0 to 1
 * (insertNluOffer) or 2 (markNluSkipped or a server NLU payload), and new_offer stays 1 until
 * markOfferSeen. Stored dates are yyyy-MM-dd text compared to today as strings, and several
 * queries also let a blank valid date through.
 */
package com.renterio.offapop.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.core.content.ContextCompat;

import com.renterio.offapop.R;
import com.renterio.offapop.api.model.AreasResponse;
import com.renterio.offapop.api.model.CampaignNotifyResponse;
import com.renterio.offapop.api.model.CampaignOffer;
import com.renterio.offapop.api.model.CategoriesResponse;
import com.renterio.offapop.api.model.CitiesResponse;
import com.renterio.offapop.api.model.DateMatcherResponse;
import com.renterio.offapop.api.model.JitOffersResponse;
import com.renterio.offapop.api.model.MallsResponse;
import com.renterio.offapop.api.model.MerchantOffer;
import com.renterio.offapop.api.model.MessageBlockingResponse;
import com.renterio.offapop.api.model.OfferAnalysisResponse;
import com.renterio.offapop.api.model.OffersListResponse;
import com.renterio.offapop.api.model.OffersResponse;
import com.renterio.offapop.dto.OfferResponse;
import com.renterio.offapop.database2.DbSchema;
import com.renterio.offapop.model.Campaign;
import com.renterio.offapop.model.CampaignDetail;
import com.renterio.offapop.model.CampaignRecord;
import com.renterio.offapop.model.Category;
import com.renterio.offapop.model.GeofenceZone;
import com.renterio.offapop.model.ItemTypeRef;
import com.renterio.offapop.model.MerchantMessage;
import com.renterio.offapop.model.NameIdChoice;
import com.renterio.offapop.model.NameIdItem;
import com.renterio.offapop.model.Offer;
import com.renterio.offapop.model.OfferDetail;
import com.renterio.offapop.model.OffersNLUModel;
import com.renterio.offapop.model.SelectionGroup;
import com.renterio.offapop.utils.CollectionUtils;
import com.renterio.offapop.utils.DateUtils;
import com.renterio.offapop.utils.StringUtils;
import com.renterio.offapop.utils.comparators.CategoryComparator;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Obtained through getInstance. The data methods open the database themselves with
 * getWritableDatabase or getReadableDatabase, so callers never hold a database handle. Every list
 * a read method returns is newly built and belongs to the caller.
 */
public class OfferDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Lazily created by getInstance and then reused, so all callers in the process share one open
     * connection and one set of formatter and calendar fields.
     */
    private static OfferDatabaseHelper instance;

    /**
     * Shared "now" for the read methods: each of them reassigns it with Calendar.getInstance()
     * before building its SQL, so today's date is taken at the start of that call and not when the
     * helper was built.
     */
    Calendar calendar;
    /**
     * Stored dates use this zero-padded, year-first form, so text order in SQL equals date order.
     * Locale.US keeps the digits ASCII, as SQLite's date() and the stored text need, whatever the
     * default locale.
     */
    DateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Formats today's date for splicing into SQL, both inside date('...') and as a bound value
     * compared for equality with valid_date. Because it is the same zero-padded form as the stored
     * dates, a plain text comparison such as today <= valid_date orders dates correctly.
     */
    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Holds the application context when built through getInstance. It is used to read string
     * resources for expiry labels, the integer resource that backs the no_of_days default, and a
     * colour.
     */
    Context context;

    /**
     * Public, so code can build a helper outside the singleton; such a helper keeps whatever
     * context it is given instead of the application context.
     */
    public OfferDatabaseHelper(Context context) {

        // Opens the database file named "offerMessage" at schema version 7. Raising this number
        // makes SQLiteOpenHelper call onUpgrade on the next open with the stored and new versions.
        super(context, "offerMessage", null, 7);
        this.context = context;
        // The preference file is read once here; its only key read in this class is "no_of_days",
        // the age window for offers that have no valid date.
        prefs = this.context.getSharedPreferences("appDetails_pref", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized, so two threads calling at the same moment can't each build their own helper
     * and end up with two connections to the same file.
     */
    public static synchronized OfferDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is stored instead of the caller's, so the singleton does not
            // keep an activity or service alive after it is destroyed.
            instance = new OfferDatabaseHelper(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Assigned in the constructor even though it is declared below it; Java field order does not
     * matter for that assignment.
     */
    SharedPreferences prefs;

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Called by SQLiteOpenHelper only when the database file does not exist yet, on the first
        // getWritableDatabase or getReadableDatabase call; every table name used in this class
        // must be created by DbSchema.
        DbSchema dbSchema = new DbSchema();
        dbSchema.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Called on open when the stored version is lower than the version passed to the
        // constructor. Table migrations live entirely in DbSchema, so a schema change there must
        // go with a version bump in the constructor.
        DbSchema dbSchema = new DbSchema();
        dbSchema.upgradeTables(db, oldVersion, newVersion);
    }

    /**
     * Parsed responses can carry null lists. Wrapping them lets each for-each loop below run zero
     * times instead of throwing a NullPointerException and rolling back the transaction.
     */
    private static <T> Iterable<T> emptyIfNull(Iterable<T> iterable) {
        return iterable == null ? Collections.<T>emptyList() : iterable;
    }

    /**
     * Inserts every category, its keywords and its merchants without looking for existing rows;
     * saveCategories is the variant that updates rows already present.
     */
    public void insertCategories(CategoriesResponse categoriesResponse) {
        SQLiteDatabase db = getWritableDatabase();
        // All rows of the batch commit together. If any line throws, endTransaction runs without
        // setTransactionSuccessful and every insert made so far is rolled back. One transaction is
        // also much faster than one commit per row.
        db.beginTransaction();
        try {
            // One ContentValues is reused for three tables. It is cleared before each row, so a
            // category column such as category_name does not leak into the keyword or merchant
            // insert that follows.
            ContentValues values = new ContentValues();
            //categories
            for (CategoriesResponse.Category category : emptyIfNull(categoriesResponse.categories)) {
                values.clear();
                values.put("category_id", category.categoryId);
                values.put("category_name", category.categoryName);
                values.put("category_image", category.categoryImage);
                values.put("category_image_portrait", category.categoryImagePortrait);
                values.put("category_image_landscape", category.categoryImageLandscape);
                values.put("category_position", category.categoryPosition);
                values.put("category_special", category.categorySpecial);
                values.put("flag", category.categoryFlag);
                // SQLiteDatabase.insert reports a rejected row by returning -1 instead of
                // throwing, so a row refused by a constraint is skipped while the rest of the
                // batch still commits.
                db.insert("categories", null, values);

                for (CategoriesResponse.CategoryKeyword keyword : emptyIfNull(category.keywords)) {
                    values.clear();
                    values.put("category_id", category.categoryId);
                    values.put("keyword", keyword.keyword);
                    values.put("keyword_image", keyword.keywordImage);
                    db.insert("categories_keyword", null, values);

                }
                for (CategoriesResponse.MerchantEntry merchantEntry : emptyIfNull(category.merchants)) {
                    values.clear();
                    values.put("merchant_code", merchantEntry.merchantId);
                    values.put("merchant_master_id", merchantEntry.merchantMasterId);
                    values.put("merchant_name", merchantEntry.merchantName);
                    // The SMS code is stored upper-cased, and saveCategories upper-cases before
                    // its lookup too, so the match does not depend on the case the server sends. A
                    // null code throws here and rolls back the whole batch.
                    values.put("merchant_sms_code", merchantEntry.merchantSmsCode.toUpperCase());
                    values.put("merchant_logo", merchantEntry.merchantLogo);
                    values.put("category_id", merchantEntry.categoryId);
                    // The favourite flag is stored as the text "false". The read methods compare
                    // it as text ignoring case, and only "true" turns the icon on.
                    values.put("favourite", "false");
                    // server = 1 marks a merchant as coming from the server; insertOfferResponse
                    // creates locally made merchants with 0.
                    values.put("server", 1);
                    values.put("flag", merchantEntry.merchantFlag);
                    // When master info is present, its name, category and logo replace the entry's
                    // own values before the insert, and a missing master logo is stored as "" so
                    // readers get an empty string rather than null.
                    if (merchantEntry.merchantMasterInfo != null) {
                        values.put("merchant_name", merchantEntry.merchantMasterInfo.merchantName);
                        values.put("category_id", merchantEntry.merchantMasterInfo.categoryId);
                        values.put("merchant_logo", merchantEntry.merchantMasterInfo.merchantLogo == null ? "" : merchantEntry.merchantMasterInfo.merchantLogo);
                        values.put("category_id", merchantEntry.merchantMasterInfo.categoryId);
                    }
                    db.insert("merchants", null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upsert variant of insertCategories. Categories are matched by category_id, keywords by
     * keyword text alone, and merchants by upper-cased SMS code, so a repeated response refreshes
     * rows instead of duplicating them.
     */
    public void saveCategories(CategoriesResponse categoriesResponse) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            //categories
            for (CategoriesResponse.Category category : emptyIfNull(categoriesResponse.categories)) {
                values.clear();
                values.put("category_id", category.categoryId);
                values.put("category_name", category.categoryName);
                values.put("category_image", category.categoryImage);
                values.put("category_image_portrait", category.categoryImagePortrait);
                values.put("category_image_landscape", category.categoryImageLandscape);
                values.put("category_position", category.categoryPosition);
                values.put("category_special", category.categorySpecial);
                values.put("flag", category.categoryFlag);
                // tableContainsValue calls getReadableDatabase, which returns this same open
                // connection, so it runs inside this transaction and sees rows inserted earlier in
                // it. A category listed twice in one response is therefore inserted once and then
                // updated.
                if (tableContainsValue("categories", "category_id", String.valueOf(category.categoryId))) {
                    db.update("categories", values, "category_id =?", new String[]{String.valueOf(category.categoryId)});
                } else {
                    db.insert("categories", null, values);
                }

                for (CategoriesResponse.CategoryKeyword keyword : emptyIfNull(category.keywords)) {
                    values.clear();
                    values.put("category_id", category.categoryId);
                    values.put("keyword", keyword.keyword);
                    values.put("keyword_image", keyword.keywordImage);
                    // The keyword is the match key, not the pair of category and keyword. If
                    // keyword "pizza" already belongs to category 3 and arrives under category 8,
                    // the update moves its row to category 8.
                    if (tableContainsValue("categories_keyword", "keyword", keyword.keyword)) {
                        db.update("categories_keyword", values, "keyword =?", new String[]{keyword.keyword});
                    } else {
                        db.insert("categories_keyword", null, values);
                    }
                }
                for (CategoriesResponse.MerchantEntry merchantEntry : emptyIfNull(category.merchants)) {
                    // A merchant counts as existing when any row has this upper-cased SMS code.
                    // The update below then rewrites every row with that code.
                    Cursor merchantsCursor = db.query("merchants", null, "merchant_sms_code =?", new String[]{merchantEntry.merchantSmsCode.toUpperCase()}, null, null, null);
                    if (merchantsCursor.getCount() > 0) {
                        // The update branch leaves out merchant_sms_code and favourite, so the
                        // user's favourite choice survives a category refresh. Only new merchants
                        // get favourite "false".
                        values.clear();
                        values.put("merchant_code", merchantEntry.merchantId);
                        values.put("merchant_master_id", merchantEntry.merchantMasterId);
                        values.put("merchant_name", merchantEntry.merchantName);
                        values.put("category_id", merchantEntry.categoryId);
                        values.put("merchant_logo", merchantEntry.merchantLogo);
                        values.put("server", 1);
                        values.put("flag", merchantEntry.merchantFlag);
                        if (merchantEntry.merchantMasterInfo != null) {
                            values.put("merchant_name", merchantEntry.merchantMasterInfo.merchantName);
                            values.put("category_id", merchantEntry.merchantMasterInfo.categoryId);
                            values.put("merchant_logo", merchantEntry.merchantMasterInfo.merchantLogo != null ? merchantEntry.merchantMasterInfo.merchantLogo : "");
                            values.put("category_id", merchantEntry.merchantMasterInfo.categoryId);
                        }
                        db.update("merchants", values, "merchant_sms_code =?", new String[]{merchantEntry.merchantSmsCode.toUpperCase()});
                    } else {
                        values.clear();
                        values.put("merchant_code", merchantEntry.merchantId);
                        values.put("merchant_master_id", merchantEntry.merchantMasterId);
                        values.put("merchant_name", merchantEntry.merchantName);
                        values.put("merchant_sms_code", merchantEntry.merchantSmsCode.toUpperCase());
                        values.put("category_id", merchantEntry.categoryId);
                        values.put("merchant_logo", merchantEntry.merchantLogo);
                        values.put("server", 1);
                        values.put("flag", merchantEntry.merchantFlag);
                        values.put("favourite", "false");
                        if (merchantEntry.merchantMasterInfo != null) {
                            values.put("merchant_name", merchantEntry.merchantMasterInfo.merchantName);
                            values.put("category_id", merchantEntry.merchantMasterInfo.categoryId);
                            values.put("merchant_logo", merchantEntry.merchantMasterInfo.merchantLogo != null ? merchantEntry.merchantMasterInfo.merchantLogo : "");
                            values.put("category_id", merchantEntry.merchantMasterInfo.categoryId);
                        }
                        db.insert("merchants", null, values);
                    }
                    // Closed inside the loop, so a category with many merchants does not keep one
                    // cursor open per merchant until the transaction ends.
                    merchantsCursor.close();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Plain inserts of malls in one transaction. ContentValues is not cleared between malls, but
     * every key is overwritten on each pass, so no value carries over from the previous mall.
     */
    public void insertMalls(MallsResponse mallsResponse) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            for (MallsResponse.Mall mall : CollectionUtils.emptyIfNull(mallsResponse.malls)) {
                values.put("mall_id", mall.mallId);
                values.put("city_id", mall.cityId);
                values.put("mall_name", mall.mallName);
                values.put("address", mall.address);
                values.put("fencing_meters", mall.geofencingMeters);
                values.put("latitude", mall.latitude);
                values.put("longitude", mall.longitude);
                db.insert("malls", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Appends each blocking word and its type to message_blocking_word in one transaction, without
     * checking for words already stored.
     */
    public void insertBlockingWords(MessageBlockingResponse messageBlockingResponse) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            for (MessageBlockingResponse.BlockingWord word : CollectionUtils.emptyIfNull(messageBlockingResponse.blockingWords)) {
                values.put("blocking_word", word.blockingWord);
                values.put("blocking_type", word.blockingType);
                db.insert("message_blocking_word", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Appends branches to area in one transaction. getAreas later reads back only branch_id and
     * branch_pincode.
     */
    public void insertAreas(AreasResponse areasResponse) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            for (AreasResponse.Branch branch : CollectionUtils.emptyIfNull(areasResponse.areas)) {
                values.put("branch_id", branch.branchId);
                values.put("branch_name", branch.branchName);
                values.put("pincode", branch.pincode);
                values.put("branch_pincode", branch.branchPincode);
                db.insert("area", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //insert a locally received offer; a merchant code of 0 creates a new merchant
    public long[] insertOfferResponse(OfferResponse offerResponse) {
        // Returns {merchantCode, offerId}. For merchantCode 0 a local merchant is created with the
        // next free code: if the highest stored code is 57, the new merchant gets 58. offerId is
        // -1 if the offer insert is rejected.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        long offerId;
        long merchantCode;
        try {
            if (offerResponse.merchantCode == 0) {
                // Runs on the same connection inside this transaction, so a merchant created
                // earlier in the same transaction is counted. An empty table yields 0, so the
                // first local merchant gets code 1.
                merchantCode = getMaxMerchantCode("merchants");
                merchantCode = merchantCode + 1;
                values.put("merchant_code", merchantCode);
                values.put("merchant_master_id", 0);
                // The sender name is upper-cased and used both as display name and as SMS code,
                // matching the upper-case form saveCategories uses for server merchants.
                values.put("merchant_name", offerResponse.merchantName.toUpperCase());
                values.put("merchant_sms_code", offerResponse.merchantName.toUpperCase());
                values.put("category_id", offerResponse.cateId);
                values.put("server", 0);
                values.put("merchant_logo", "");
                values.put("flag", 1);
                values.put("favourite", "false");
                db.insert("merchants", null, values);
            } else {
                merchantCode = offerResponse.merchantCode;
                // For a known merchant only category_id is rewritten, so the merchant moves to the
                // category of its latest offer; its name and logo stay as they are.
                values.clear();
                values.put("category_id", offerResponse.cateId);
                db.update("merchants", values,
                        "merchant_code =?",
                        new String[]{"" + merchantCode});
            }

            values.clear();
            values.put("merchant_code", merchantCode);
            values.put("category_id", offerResponse.cateId);
            values.put("full_message", offerResponse.offerDetails);
            values.put("carrier_code", offerResponse.smsCarrierCode);
            values.put("valid_date", offerResponse.offerValidDate);
            values.put("valid_date_manual", offerResponse.offerValidDateManual);
            values.put("received_date", offerResponse.offerReceivedDate);
            values.put("full_time", offerResponse.offerReceivedFullTime);
            // new_offer = 1 marks the offer unseen until markOfferSeen, server = 0 queues it for
            // getUnsyncedOffers, and NLU_flag = 0 queues it for getNonNluOffers.
            values.put("new_offer", 1);
            values.put("server", 0);
            values.put("flag", 1);
            values.put("NLU_flag", 0);
            values.put("camp_id", offerResponse.campaignId);
            values.put("camp_imge", offerResponse.campaignImage);
            offerId = db.insert("offer_details", null, values);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Built after endTransaction. If anything in the try block throws, the exception
        // propagates and neither the merchant nor the offer is kept.
        return new long[]{merchantCode, offerId};
    }

    //insert or update offers received from server, with their NLU details
    public void insertOffersFromServer(OffersListResponse offersListResponse) {
        // Offers are matched by exact full_message text: unknown text is inserted, known text
        // updates every row that has it. offerID is declared outside the loop and holds the last
        // looked-up id.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        long offerID = 0;
        try {
            ContentValues values = new ContentValues();
            for (OffersListResponse.OfferEntry offerEntry : emptyIfNull(offersListResponse.offers)) {
                Cursor presenceCursor = db.rawQuery("SELECT * FROM offer_details WHERE full_message =?", new String[]{offerEntry.offerDetails});
                if (presenceCursor != null) {
                    // No row has this text yet, so the offer is inserted as already synced (server
                    // = 1) and already seen (new_offer = 0).
                    if (presenceCursor.getCount() <= 0) {
                        values.clear();
                        values.put("merchant_code", offerEntry.merchantId);
                        values.put("category_id", offerEntry.categoryId);
                        values.put("full_message", offerEntry.offerDetails);
                        values.put("valid_date", offerEntry.offerValidDate);
                        values.put("valid_date_manual", offerEntry.offerValidDateManual);
                        values.put("received_date", offerEntry.offerReceivedDate);
                        values.put("full_time", offerEntry.offerReceivedFullTime);
                        values.put("deleted", offerEntry.offerDeleteFlag);
                        values.put("new_offer", 0);
                        values.put("server", 1);
                        // A missing like/dislike object stores 0 for both; otherwise each boolean
                        // becomes 1 or 0, which the readers turn into enabled or plain icons.
                        if (offerEntry.likeDislike == null) {
                            values.put("offer_like", 0);
                            values.put("offer_dislike", 0);
                        } else {
                            values.put("offer_like", offerEntry.likeDislike.like ? 1 : 0);
                            values.put("offer_dislike", offerEntry.likeDislike.dislike ? 1 : 0);
                        }
                        values.put("flag", offerEntry.offerFlag);
                        // NLU_flag 2 records that NLU details arrived from the server, which keeps
                        // the offer out of getNonNluOffers (flag 0) and out of getNluOffers (flag
                        // 1).
                        if (offerEntry.nluOffer != null)
                            values.put("NLU_flag", 2);
                        long insertedId = db.insert("offer_details", null, values);
                        if (offerEntry.nluOffer != null) {
                            // The NLU row is keyed by the id the insert just returned, which links
                            // it to the new offer row.
                            insertNluDetails(values, insertedId, db, offerEntry.nluOffer);
                        }
                    } else {
                        // The loop walks every row with this text and keeps the last one's
                        // offer_id. With rows 4 and 9 sharing the text, the update below changes
                        // both, and NLU details are attached to offer 9.
                        int offerIdIndex = presenceCursor.getColumnIndex("offer_id");
                        presenceCursor.moveToFirst();
                        while (!presenceCursor.isAfterLast()) {
                            offerID = presenceCursor.getLong(offerIdIndex);
                            presenceCursor.moveToNext();
                        }
                        // full_message is left out because it is the match key of the update;
                        // every other server field is overwritten.
                        values.clear();
                        values.put("merchant_code", offerEntry.merchantId);
                        values.put("category_id", offerEntry.categoryId);
                        values.put("valid_date", offerEntry.offerValidDate);
                        values.put("valid_date_manual", offerEntry.offerValidDateManual);
                        values.put("received_date", offerEntry.offerReceivedDate);
                        values.put("full_time", offerEntry.offerReceivedFullTime);
                        values.put("deleted", offerEntry.offerDeleteFlag);
                        values.put("new_offer", 0);
                        values.put("server", 1);
                        if (offerEntry.likeDislike == null) {
                            values.put("offer_like", 0);
                            values.put("offer_dislike", 0);
                        } else {
                            values.put("offer_like", offerEntry.likeDislike.like ? 1 : 0);
                            values.put("offer_dislike", offerEntry.likeDislike.dislike ? 1 : 0);
                        }
                        values.put("flag", offerEntry.offerFlag);
                        if (offerEntry.nluOffer != null)
                            values.put("NLU_flag", 2);
                        db.update("offer_details", values,
                                "full_message =?", new String[]{offerEntry.offerDetails});
                        // Inserts another offers_nlu row for the offer on each sync that carries
                        // NLU data. getNluOffers groups by offer_id and getNluOffer keeps the last
                        // row it reads.
                        if (offerEntry.nluOffer != null) {
                            insertNluDetails(values, offerID, db, offerEntry.nluOffer);
                        }
                    }
                }
                if (presenceCursor != null) {
                    presenceCursor.close();
                }
            }
            // Marks the whole batch for commit; reached only when every offer in the list was
            // written without an exception.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs inside the caller's transaction on the caller's connection. It clears and refills the
     * caller's ContentValues, so the caller must clear it again before reusing it, as
     * insertOffersFromServer does at the top of each loop pass.
     */
    private void insertNluDetails(ContentValues values, long offerID, SQLiteDatabase db, OffersListResponse.NluOffer nluDetails) {
        values.clear();
        values.put("offer_id", offerID);
        values.put("nlu_merchant_name", nluDetails.merchantName);
        values.put("nlu_offers", nluDetails.offerText);
        values.put("nlu_cashback", nluDetails.cashback);
        values.put("nlu_points", nluDetails.points);
        values.put("nlu_bonus", nluDetails.bonus);
        values.put("nlu_coupon_code", nluDetails.couponCode);
        values.put("nlu_offer_applicable", nluDetails.offerApplicable);
        values.put("nlu_offer_product", nluDetails.offerProduct);
        values.put("nlu_offer_time", nluDetails.offerTime);
        values.put("nlu_validity", nluDetails.validity);
        values.put("nlu_offer_branch", nluDetails.offerBranch);
        values.put("nlu_phno", nluDetails.phoneNumber);
        values.put("nlu_url", nluDetails.url);
        values.put("nlu_T_C", nluDetails.termsAndConditions);
        db.insert("offers_nlu", null, values);
    }

    /**
     * Stores a locally computed analysis for an offer and sets its NLU_flag to 1 in the same
     * transaction, so the offer leaves getNonNluOffers and becomes eligible for getNluOffers once
     * its server flag is 1. Fields the analysis does not supply are stored as "".
     */
    public void insertNluOffer(OfferAnalysisResponse offerAnalysisResponse, int offerId, String validDate, int validDateManual) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.clear();
            values.put("offer_id", offerId);
            values.put("nlu_merchant_name", "");
            values.put("nlu_offers", offerAnalysisResponse.result.offer);
            values.put("nlu_cashback", offerAnalysisResponse.result.cashback);
            values.put("nlu_points", offerAnalysisResponse.result.points);
            values.put("nlu_bonus", offerAnalysisResponse.result.bonus);
            values.put("nlu_coupon_code", offerAnalysisResponse.result.couponCode);
            values.put("nlu_offer_applicable", "");
            values.put("nlu_offer_product", "");
            values.put("nlu_offer_time", "");
            // A manually entered valid date leaves nlu_validity blank. Otherwise the stored
            // yyyy-MM-dd date is rewritten as day, abbreviated month and year, such as 05-Mar plus
            // the year.
            if (validDateManual == 1) {
                values.put("nlu_validity", "");
            } else {
                values.put("nlu_validity", DateUtils.formatDate(validDate, "yyyy-MM-dd", "dd-MMM-yyyy"));
            }
            values.put("nlu_offer_branch", "");
            values.put("nlu_phno", offerAnalysisResponse.result.phoneNumber);
            values.put("nlu_url", offerAnalysisResponse.result.merchantUrl);
            values.put("nlu_T_C", offerAnalysisResponse.result.termsAndConditions);
            db.insert("offers_nlu", null, values);

            values.clear();
            values.put("NLU_flag", 1);
            // Runs in the same transaction as the insert, so the NLU row and the flag change
            // commit or roll back together.
            db.update("offer_details", values, "offer_id =?", new String[]{String.valueOf(offerId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts one campaign without a duplicate check; campaignMessageExists can be called first to
     * skip a message already stored. The offer model goes through StringUtils.formatMode before
     * storage.
     */
    public void insertCampaign(CampaignOffer campaignOffer) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.clear();
            values.put("camp_id", campaignOffer.campaignId);
            values.put("category_id", campaignOffer.categoryId);
            values.put("merchant_code", campaignOffer.merchantId);
            values.put("merchant_name", campaignOffer.merchantName);
            values.put("camp_tile", campaignOffer.campaignTitle);
            values.put("camp_message", campaignOffer.message);
            values.put("camp_amt", campaignOffer.offerAmount);
            values.put("camp_mod", StringUtils.formatMode(campaignOffer.offerModel));
            values.put("camp_cpn", campaignOffer.offerCoupon);
            values.put("T_C", campaignOffer.applicableTc);
            values.put("site_link", campaignOffer.siteLink);
            values.put("camp_expiry_date", campaignOffer.offerValidDate);
            values.put("camp_received_date", campaignOffer.createdDateTime);
            values.put("camp_imge", campaignOffer.offerImage);
            values.put("brand", campaignOffer.brand);
            values.put("brand_logo", campaignOffer.brandLogo);
            db.insert("campaign", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Batch form of insertCampaign for a notify response. It also stores shop_category, which the
     * single insert leaves unset.
     */
    public void insertCampaigns(CampaignNotifyResponse campaignNotifyResponse) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (MerchantOffer campaign : CollectionUtils.emptyIfNull(campaignNotifyResponse.campaignNotifyList)) {
                values.clear();
                values.put("camp_id", campaign.campaignId);
                values.put("category_id", campaign.categoryId);
                values.put("merchant_name", campaign.merchantName);
                values.put("merchant_code", campaign.merchantId);
                values.put("camp_tile", campaign.title);
                values.put("camp_message", campaign.offerDetails);
                values.put("camp_amt", campaign.offerAmount);
                values.put("camp_mod", StringUtils.formatMode(campaign.offerModel));
                values.put("camp_cpn", campaign.offerCoupon);
                values.put("camp_expiry_date", campaign.expiryDate);
                values.put("camp_received_date", campaign.createDateTime);
                values.put("camp_imge", campaign.offerImage);
                values.put("shop_category", campaign.shopCategory);
                values.put("T_C", campaign.applicableTc);
                values.put("site_link", campaign.siteLink);
                values.put("brand", campaign.brand);
                values.put("brand_logo", campaign.brandLogo);
                db.insert("campaign", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //qr campaign & current offer
    public void insertQrCampaigns(OffersResponse offersResponse, int cityID, int branchID) {
        // Every QR campaign and daily offer row is tagged with the caller's city and branch ids.
        // Server timestamps in the "MMM d, yyyy hh:mm:ss aaa" form are rewritten to yyyy-MM-dd,
        // the form the read methods parse.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (CampaignOffer campaignOffer : emptyIfNull(offersResponse.campaignOffers)) {
                values.clear();
                values.put("camp_id", campaignOffer.campaignId);
                values.put("category_id", campaignOffer.categoryId);
                values.put("city_id", cityID);
                values.put("branch_id", branchID);
                values.put("merchant_code", campaignOffer.merchantId);
                values.put("merchant_logo", campaignOffer.merchantLogo);
                values.put("merchant_name", campaignOffer.merchantName);
                values.put("shop_category", campaignOffer.shopCategory);
                values.put("brand", campaignOffer.brand);
                values.put("brand_logo", campaignOffer.brandLogo);
                values.put("camp_tile", campaignOffer.campaignTitle);
                values.put("camp_message", campaignOffer.message);
                values.put("camp_amt", campaignOffer.offerAmount);
                values.put("camp_mod", StringUtils.formatMode(campaignOffer.offerModel));
                values.put("camp_cpn", campaignOffer.offerCoupon);
                // The expiry date is stored exactly as received, unlike the created date below, so
                // readers that parse it as yyyy-MM-dd depend on the server already sending that
                // form.
                values.put("camp_expiry_date", campaignOffer.offerValidDate);
                values.put("camp_received_date", DateUtils.formatDate(campaignOffer.createdDateTime, "MMM d, yyyy hh:mm:ss aaa", "yyyy-MM-dd"));
                values.put("camp_imge", campaignOffer.offerImage);
                db.insert("qr_campaign", null, values);
            }
            for (OffersResponse.OfferItem offerItem : emptyIfNull(offersResponse.dailyOffers)) {
                values.clear();
                //put current offers
                values.put("current_offer_id", offerItem.offerId);
                values.put("category_id", offerItem.categoryId);
                values.put("city_id", cityID);
                values.put("branch_id", branchID);
                values.put("merchant_code", offerItem.merchantId);
                values.put("merchant_logo", offerItem.merchantLogo);
                values.put("merchant_name", offerItem.merchantName);
                values.put("shop_category", offerItem.shopCategory);
                values.put("brand", offerItem.brand);
                values.put("brand_logo", offerItem.brandLogo);
                values.put("current_offer_details", offerItem.offerMessage);
                values.put("current_offer_title", offerItem.offerTitle);
                values.put("full_message", offerItem.offerDetails);
                // Valid and received dates become yyyy-MM-dd, while full_time keeps the clock as
                // yyyy-MM-dd HH:mm:ss in 24-hour form, so an afternoon time such as 03:15 PM is
                // stored as 15:15.
                values.put("valid_date", DateUtils.formatDate(offerItem.expiryDate, "MMM d, yyyy hh:mm:ss aaa", "yyyy-MM-dd"));
                values.put("received_date", DateUtils.formatDate(offerItem.createdDateTime, "MMM d, yyyy hh:mm:ss aaa", "yyyy-MM-dd"));
                values.put("full_time", DateUtils.formatDate(offerItem.createdDateTime, "MMM d, yyyy hh:mm:ss aaa", "yyyy-MM-dd HH:mm:ss"));
                db.insert("current_offers", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //jit offers
    public void insertJitOffers(JitOffersResponse jitOffersResponse) {
        // Stores just-in-time offers. The expiry in milliseconds is stored as text, and
        // getJitOffers parses it back with Long.valueOf and adds it to the current time, so it
        // acts as a duration from the moment of reading.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (JitOffersResponse.JitOffer offerItem : CollectionUtils.emptyIfNull(jitOffersResponse.jitOffers)) {
                values.clear();
                values.put("jit_offer_id", offerItem.offerId);
                values.put("merchant_name", offerItem.merchantName);
                values.put("merchant_logo", offerItem.merchantLogo);
                values.put("jit_offer_title", offerItem.offerTitle);
                values.put("jit_offer_details", offerItem.offerDetails);
                values.put("jit_expiry_date", offerItem.expiryDate);
                values.put("jit_expiry_time", offerItem.expiryTime);
                values.put("jit_expiry_time_in_ms", String.valueOf(offerItem.expiryTimeMillis));
                values.put("jit_offer_image", offerItem.offerImage);
                values.put("shop_category", "");
                values.put("brand", offerItem.brand);
                values.put("brand_logo", offerItem.brandLogo);
                db.insert("jit_offers", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores each date matcher under its server id. The ContentValues is refilled with the same
     * eight keys on every pass, so nothing carries over from one matcher to the next.
     */
    public void insertDateMatchers(DateMatcherResponse dateMatcherResponse) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            for (DateMatcherResponse.DateMatcher dateMatcher : emptyIfNull(dateMatcherResponse.dateMatchers)) {
                values.put("id", dateMatcher.dateMatcherId);
                values.put("pattern_base", dateMatcher.pattern);
                values.put("pattern_group", dateMatcher.group);
                values.put("date_format", dateMatcher.dateFormat);
                values.put("year_concat", dateMatcher.currentYearConcat);
                values.put("days_pattern", dateMatcher.daysPattern);
                values.put("hours_pattern", dateMatcher.hoursPattern);
                values.put("check_year", dateMatcher.checkYears);
                db.insert("date_matcher", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only the value is bound as an argument. The table and column names are concatenated into the
     * SQL, so callers must pass fixed names from this class. A null cursor or zero rows both count
     * as absent.
     */
    private boolean tableContainsValue(String tableName, String valueColumn, String value) {
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM " + tableName + " WHERE " + valueColumn + " =?";
        Cursor cursor = db.rawQuery(query, new String[]{value});
        boolean exist = (cursor != null && cursor.getCount() > 0);
        if (cursor != null) {
            cursor.close();
        }
        return exist;
    }

    // highest merchant code stored in the given table, 0 when empty
    private long getMaxMerchantCode(String tableName) {
        SQLiteDatabase db = getReadableDatabase();
        // ORDER BY merchant_code DESC LIMIT 1 leaves at most one row. On an empty table
        // moveToFirst finds nothing, isAfterLast is true at once, and the loop never runs.
        Cursor cursor = db.rawQuery("SELECT merchant_code FROM " + tableName + " ORDER BY merchant_code DESC LIMIT 1", null);
        int merchantCodeIndex = cursor.getColumnIndex("merchant_code");
        cursor.moveToFirst();
        int maxCode = 0;
        while (!cursor.isAfterLast()) {
            maxCode = cursor.getInt(merchantCodeIndex);
            cursor.moveToNext();
        }
        cursor.close();
        return maxCode;
    }

    /**
     * Deletes every row of the named table outside any transaction. The name goes straight to
     * delete, so it must be a fixed table name.
     */
    public void clearTable(String tableName) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(tableName, null, null);
    }

    /**
     * Matches by merchant_master_id, so every merchant row sharing the master id changes together.
     * Readers show the enabled icon only for the text "true", in any case.
     */
    public void updateMerchantFavourite(String merchantMasterId, String favouriteValue) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("favourite", favouriteValue);
        db.update("merchants", values, "merchant_master_id =?", new String[]{merchantMasterId});
    }

    /**
     * Lists enabled merchants in enabled categories, one per merchant name, each with its number
     * of current offers. Merchants with no current offer are dropped, and the rest are sorted by
     * name.
     */
    public ArrayList<OfferDetail> getMerchantsWithOffers() {
        ArrayList<OfferDetail> data = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        calendar = Calendar.getInstance();

        // GROUP BY merchant_name collapses merchants sharing a name into one row; SQLite fills the
        // other columns from one of the grouped rows, so code, logo and category come from that
        // row.
        Cursor categoryMerchantCursor = db.rawQuery("SELECT * FROM merchants m JOIN categories cate ON m.category_id = cate.category_id WHERE m.flag =? AND cate.flag =? GROUP BY m.merchant_name", new String[]{"1", "1"});
        int merchantNameIndex = categoryMerchantCursor.getColumnIndex("merchant_name");
        int merchantCodeIndex = categoryMerchantCursor.getColumnIndex("merchant_code");
        int categoryNameIndex = categoryMerchantCursor.getColumnIndex("category_name");
        int categoryIdIndex = categoryMerchantCursor.getColumnIndex("category_id");
        int merchantLogoIndex = categoryMerchantCursor.getColumnIndex("merchant_logo");
        int merchantMasterIdIndex = categoryMerchantCursor.getColumnIndex("merchant_master_id");
        int favouriteIndex = categoryMerchantCursor.getColumnIndex("favourite");

        categoryMerchantCursor.moveToFirst();
        while (!categoryMerchantCursor.isAfterLast()) {

            OfferDetail offerDetail = new OfferDetail();
            offerDetail.merchantName = categoryMerchantCursor.getString(merchantNameIndex);
            offerDetail.merchantCode = categoryMerchantCursor.getInt(merchantCodeIndex);
            offerDetail.categoryName = categoryMerchantCursor.getString(categoryNameIndex);
            offerDetail.categoryId = categoryMerchantCursor.getInt(categoryIdIndex);
            offerDetail.merchantLogo = categoryMerchantCursor.getString(merchantLogoIndex);
            offerDetail.merchantMasterId = categoryMerchantCursor.getInt(merchantMasterIdIndex);

            // Only "true" in any case gives the enabled favourite icon; null, empty, "false" and
            // any other text give the disabled one.
            if (categoryMerchantCursor.getString(favouriteIndex) == null) {
                offerDetail.favouriteIcon = R.drawable.ic_favourite_disable;
            } else if (categoryMerchantCursor.getString(favouriteIndex).equalsIgnoreCase("")) {
                offerDetail.favouriteIcon = R.drawable.ic_favourite_disable;
            } else if (categoryMerchantCursor.getString(favouriteIndex).equalsIgnoreCase(("false"))) {
                offerDetail.favouriteIcon = R.drawable.ic_favourite_disable;
            } else if (categoryMerchantCursor.getString(favouriteIndex).equalsIgnoreCase("true")) {
                offerDetail.favouriteIcon = R.drawable.ic_favourite;
            } else {
                offerDetail.favouriteIcon = R.drawable.ic_favourite_disable;
            }

            // Counts this merchant's offers that are not deleted, enabled, and valid today or
            // later, plus those with a blank valid date. The merchant name is bound; today's date
            // comes from dateFormatter and is spliced in.
            Cursor cursor = db.rawQuery("SELECT ofd.received_date,ofd.valid_date,m.merchant_name FROM offer_details ofd JOIN merchants m ON m.merchant_code = ofd.merchant_code WHERE m.merchant_name =? AND (date('" + dateFormatter.format(calendar.getTime()) + "') <= ofd.valid_date OR ofd.valid_date = '') AND ofd.deleted =? AND ofd.flag =?", new String[]{"" + categoryMerchantCursor.getString(merchantNameIndex), "0", "1"});
            int receivedDateIndex = cursor.getColumnIndex("received_date");
            int validDateIndex = cursor.getColumnIndex("valid_date");
            cursor.moveToFirst();
            int offerCount = 0;
            while (!cursor.isAfterLast()) {
                try {
                    // An offer with a blank valid date counts only while it is at most no_of_days
                    // days old. With no_of_days = 7, an offer received 5 days ago counts and one
                    // received 10 days ago does not.
                    if (cursor.getString(validDateIndex).equalsIgnoreCase("") || cursor.getString(validDateIndex) == null) {
                        Date startDate = dateParser.parse(cursor.getString(receivedDateIndex));
                        // Today is formatted and parsed back so both dates sit at midnight and
                        // daysBetween compares whole days, not hours.
                        long ageInDays = DateUtils.daysBetween(startDate, dateParser.parse(dateParser.format(Calendar.getInstance().getTime())));
                        // The preference wins when set; otherwise the integer resource no_of_days
                        // is the default window.
                        if (ageInDays <= prefs.getInt("no_of_days", context.getResources().getInteger(R.integer.no_of_days))) {
                            offerCount++;
                        }
                    } else {
                        offerCount++;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                cursor.moveToNext();
            }
            if (offerCount > 0) {
                offerDetail.offerCount = "" + offerCount;
                data.add(offerDetail);
            }
            cursor.close();
            categoryMerchantCursor.moveToNext();
        }

        // String.compareTo is case-sensitive, so upper-case names sort before lower-case ones:
        // "Zeta" comes before "alpha".
        Collections.sort(data, new Comparator<OfferDetail>() {
            @Override
            public int compare(OfferDetail o1, OfferDetail o2) {
                return o1.merchantName.compareTo(o2.merchantName);
            }
        });

        categoryMerchantCursor.close();
        return data;
    }

    /**
     * Reads every stored city into id and name pairs, in the order SQLite returns them.
     */
    public ArrayList<NameIdChoice> getCities() {
        ArrayList<NameIdChoice> data = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM city", null);
        int cityIdIndex = cursor.getColumnIndex("city_id");
        int cityNameIndex = cursor.getColumnIndex("city_name");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            NameIdChoice city = new NameIdChoice();
            city.id = cursor.getInt(cityIdIndex);
            city.name = cursor.getString(cityNameIndex);
            data.add(city);
            cursor.moveToNext();
        }
        cursor.close();
        return data;
    }

    /**
     * Returns a GeofenceZone with default field values when no mall has this id. If several rows
     * match, the last one read wins. The mall's city id goes into zoneId.
     */
    public GeofenceZone getMall(String mallId) {
        GeofenceZone mall = new GeofenceZone();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("malls", null, "mall_id =?", new String[]{mallId}, null, null, null);
        int mallIdIndex = cursor.getColumnIndex("mall_id");
        int cityIdIndex = cursor.getColumnIndex("city_id");
        int mallNameIndex = cursor.getColumnIndex("mall_name");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            mall.fenceId = cursor.getInt(mallIdIndex);
            mall.zoneId = cursor.getInt(cityIdIndex);
            mall.zoneName = cursor.getString(mallNameIndex);
            cursor.moveToNext();
        }
        cursor.close();
        return mall;
    }


    /**
     * Lists enabled categories whose category_special is 2, in ascending category_position order.
     * Each gets offerCount "0", newOfferCount 0 and the landscape image as imageUrl, without
     * counting offers.
     */
    public ArrayList<Category> getCategoryList() {
        ArrayList<Category> data = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        calendar = Calendar.getInstance();

        Cursor cursor = db.rawQuery("SELECT * FROM categories WHERE flag =? AND category_special =? ORDER BY category_position ASC", new String[]{"1", "2"});
        int categoryIdIndex = cursor.getColumnIndex("category_id");
        int categoryNameIndex = cursor.getColumnIndex("category_name");
        int categorySpecialIndex = cursor.getColumnIndex("category_special");
        cursor.getColumnIndex("category_image");
        cursor.getColumnIndex("category_image_portrait");
        int categoryImageLandscapeIndex = cursor.getColumnIndex("category_image_landscape");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Category category = new Category();
            category.id = cursor.getInt(categoryIdIndex);
            category.name = cursor.getString(categoryNameIndex);
            category.offerCount = "0";
            cursor.getInt(categorySpecialIndex);
            category.imageUrl = cursor.getString(categoryImageLandscapeIndex);
            category.newOfferCount = 0;
            data.add(category);
            cursor.moveToNext();
        }
        cursor.close();
        return data;
    }

    /**
     * Builds a three-level list from current_offers: one group per shop category, one section per
     * brand inside it (brand as title, brand logo as subtitle), and one option per offer of that
     * brand, labelled with the offer details.
     */
    public ArrayList<SelectionGroup> getShopCategories() {
        ArrayList<SelectionGroup> data = new ArrayList<>();

        SQLiteDatabase db = getWritableDatabase();
        // GROUP BY shop_category yields one row per distinct category, so each category appears
        // once however many offers it has.
        Cursor shopCursor = db.rawQuery("SELECT * FROM current_offers GROUP BY shop_category", null);
        int shopCategoryIndex = shopCursor.getColumnIndex("shop_category");
        shopCursor.moveToFirst();
        while (!shopCursor.isAfterLast()) {
            SelectionGroup selectionGroup = new SelectionGroup();
            selectionGroup.name = shopCursor.getString(shopCategoryIndex);
            ContextCompat.getColor(context, R.color.blue_dark);
            // The groupBy argument "brand" gives one row per distinct brand within this shop
            // category.
            Cursor cursor = db.query("current_offers", null, "shop_category =?", new String[]{shopCursor.getString(shopCategoryIndex)}, "brand", null, null);
            int brandIndex = cursor.getColumnIndex("brand");
            int brandLogoIndex = cursor.getColumnIndex("brand_logo");
            ArrayList<SelectionGroup.SelectionSection> sections = new ArrayList<>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SelectionGroup.SelectionSection partner = selectionGroup.new SelectionSection();
                // Null brand or logo becomes "", so the section always has non-null title and
                // subtitle.
                partner.title = cursor.getString(brandIndex) == null ? "" : cursor.getString(brandIndex);
                partner.subtitle = cursor.getString(brandLogoIndex) == null ? "" : cursor.getString(brandLogoIndex);

                // A null brand can't be bound as an argument: its offers are matched with IS NULL.
                Cursor brandCursor = cursor.isNull(brandIndex)
                        ? db.query("current_offers", null, "shop_category =? AND brand IS NULL", new String[]{shopCursor.getString(shopCategoryIndex)}, null, null, null)
                        : db.query("current_offers", null, "shop_category =? AND brand =?", new String[]{shopCursor.getString(shopCategoryIndex), cursor.getString(brandIndex)}, null, null, null);
                int validDateIndex = brandCursor.getColumnIndex("valid_date");
                int messageIndex = brandCursor.getColumnIndex("current_offer_details");
                ArrayList<SelectionGroup.SelectionOption> options = new ArrayList<>();
                brandCursor.moveToFirst();
                while (!brandCursor.isAfterLast()) {
                    SelectionGroup.SelectionOption selectionOption = selectionGroup.new SelectionOption();
                    selectionOption.label = brandCursor.getString(messageIndex);
                    if (!brandCursor.getString(validDateIndex).equalsIgnoreCase("") && brandCursor.getString(validDateIndex) != null) {
                        DateUtils.formatDate(brandCursor.getString(validDateIndex), "yyyy-MM-dd", "dd-MM-yyyy");
                    } else {
                        brandCursor.getString(validDateIndex);
                    }
                    options.add(selectionOption);
                    brandCursor.moveToNext();
                }
                brandCursor.close();
                partner.options = options;
                sections.add(partner);
                cursor.moveToNext();
            }
            cursor.close();

            selectionGroup.entries = sections;
            data.add(selectionGroup);

            shopCursor.moveToNext();
        }
        shopCursor.close();
        return data;
    }


    /**
     * Loads every mall as a geofence zone. Latitude and longitude are read as text and parsed to
     * double, and the radius comes from fencing_meters.
     */
    public ArrayList<GeofenceZone> getMalls() {
        ArrayList<GeofenceZone> data = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("malls", null, null, null, null, null, null);
        int mallIdIndex = cursor.getColumnIndex("mall_id");
        int cityIdIndex = cursor.getColumnIndex("city_id");
        int mallNameIndex = cursor.getColumnIndex("mall_name");
        int latitudeIndex = cursor.getColumnIndex("latitude");
        int longitudeIndex = cursor.getColumnIndex("longitude");
        int radiusIndex = cursor.getColumnIndex("fencing_meters");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            GeofenceZone mall = new GeofenceZone();
            mall.fenceId = cursor.getInt(mallIdIndex);
            mall.zoneId = cursor.getInt(cityIdIndex);
            mall.zoneName = cursor.getString(mallNameIndex);
            mall.latitude = Double.valueOf(cursor.getString(latitudeIndex));
            mall.longitude = Double.valueOf(cursor.getString(longitudeIndex));
            mall.radius = cursor.getInt(radiusIndex);
            data.add(mall);
            cursor.moveToNext();
        }
        cursor.close();
        return data;
    }


    public ArrayList<Offer> getExpiringOffers() {
        // Delegates with the argument 0, the size of a newly created empty list.
        return getExpiringOffersForCategory(new ArrayList<Offer>().size());
    }

    /**
     * For each enabled special category, in position order, takes at most one offer of that
     * category's enabled merchants whose valid date is today or blank and was not entered
     * manually. The highest camp_id wins.
     */
    public ArrayList<Offer> getExpiringOffersForCategory(int id) {
        ArrayList<Offer> data = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        calendar = Calendar.getInstance();

        Cursor specialCategoryCursor = db.rawQuery("SELECT * FROM categories WHERE flag =? AND category_special =? ORDER BY category_position ASC", new String[]{"1", "2"});
        int categoryIdIndex = specialCategoryCursor.getColumnIndex("category_id");
        int categoryNameIndex = specialCategoryCursor.getColumnIndex("category_name");
        int categoryImageIndex = specialCategoryCursor.getColumnIndex("category_image");

        specialCategoryCursor.moveToFirst();
        while (!specialCategoryCursor.isAfterLast()) {
            // LIMIT 1 inside the per-category loop caps the result at one offer per special
            // category. valid_date is compared by equality to today's yyyy-MM-dd text.
            Cursor expiringOfferCursor = db.rawQuery("SELECT * FROM merchants m JOIN offer_details ofd ON m.merchant_code = ofd.merchant_code WHERE m.flag =? AND m.category_id =? AND ofd.flag =? AND ofd.valid_date_manual =? AND (valid_date =? OR valid_date = '') ORDER BY camp_id DESC LIMIT 1", new String[]{"1", "" + specialCategoryCursor.getInt(categoryIdIndex), "1", "0", dateFormatter.format(calendar.getTime())});
            int merchantNameIndex = expiringOfferCursor.getColumnIndex("merchant_name");
            int campaignImageIndex = expiringOfferCursor.getColumnIndex("camp_imge");

            expiringOfferCursor.moveToFirst();
            while (!expiringOfferCursor.isAfterLast()) {
                Offer offer = new Offer();
                expiringOfferCursor.getString(merchantNameIndex);
                offer.categoryName = specialCategoryCursor.getString(categoryNameIndex);
                offer.categoryImage = specialCategoryCursor.getString(categoryImageIndex);
                offer.campaignImage = expiringOfferCursor.getString(campaignImageIndex);

                // Relabels as the list grows. The first offer gets the single label. When a second
                // arrives, the first is switched to the plural label and so is the second, and any
                // later one is plural. One offer keeps offExpTodaySingle; three all read
                // offExpToday.
                if (data.size() == 1) {
                    data.get(0).expiryLabel = context.getString(R.string.offExpToday);
                    offer.expiryLabel = context.getString(R.string.offExpToday);
                } else if (data.size() > 1) {
                    offer.expiryLabel = context.getString(R.string.offExpToday);
                } else {
                    offer.expiryLabel = context.getString(R.string.offExpTodaySingle);
                }

                data.add(offer);
                expiringOfferCursor.moveToNext();
            }
            expiringOfferCursor.close();
            specialCategoryCursor.moveToNext();
        }
        specialCategoryCursor.close();
        return data;
    }

    /**
     * Returns offers of enabled merchants that expire after today and no later than 14 days from
     * now. With today as day D, an offer valid on D is left out, day D+14 is included and D+15 is
     * not.
     */
    public ArrayList<Offer> getExpiringSoonOffers() {
        ArrayList<Offer> data = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        calendar = Calendar.getInstance();

        // SQLite's date() with the '+14 day' modifier shifts today's date by 14 days and returns
        // it in the same yyyy-MM-dd form, so both bounds compare with valid_date as text.
        Cursor cursor = db.rawQuery("SELECT * FROM merchants m JOIN offer_details ofd ON m.merchant_code = ofd.merchant_code WHERE m.flag =? AND ofd.flag =? AND valid_date > date('" + dateFormatter.format(calendar.getTime()) + "') AND valid_date <= date('" + dateFormatter.format(calendar.getTime()) + "', '+14 day')", new String[]{"1", "1"});
        int merchantCodeIndex = cursor.getColumnIndex("merchant_code");
        int merchantNameIndex = cursor.getColumnIndex("merchant_name");
        int merchantLogoIndex = cursor.getColumnIndex("merchant_logo");
        int receivedDateIndex = cursor.getColumnIndex("received_date");
        int messageIndex = cursor.getColumnIndex("full_message");
        int offerIdIndex = cursor.getColumnIndex("offer_id");
        int validDateIndex = cursor.getColumnIndex("valid_date");
        int newOfferIndex = cursor.getColumnIndex("new_offer");
        int campaignImageIndex = cursor.getColumnIndex("camp_imge");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Offer offer = new Offer();
            offer.merchantCode = cursor.getString(merchantCodeIndex);
            cursor.getString(merchantNameIndex);
            offer.merchantLogo = cursor.getString(merchantLogoIndex) == null ? "" : cursor.getString(merchantLogoIndex);
            offer.campaignImage = cursor.getString(campaignImageIndex) == null ? "" : cursor.getString(campaignImageIndex);
            offer.newOfferCount = cursor.getInt(newOfferIndex);
            offer.receivedDate = DateUtils.formatDate(cursor.getString(receivedDateIndex), "yyyy-MM-dd", "dd-MMM-yyyy");
            offer.fullMessage = cursor.getString(messageIndex);
            offer.offerId = cursor.getInt(offerIdIndex);
            offer.validDate = cursor.getString(validDateIndex);
            // Display text built from the stored date, rewritten from yyyy-MM-dd to day,
            // abbreviated month and year.
            offer.validTillText = String.format("Valid till %1$s", DateUtils.formatDate(cursor.getString(validDateIndex), "yyyy-MM-dd", "dd-MMM-yyyy"));

            // imageFlag 1 when the offer carries a campaign image, 2 otherwise; null images were
            // turned into "" above, so the check can't throw.
            if (!offer.campaignImage.equalsIgnoreCase("")) {
                offer.imageFlag = 1;
            } else {
                offer.imageFlag = 2;
            }

            // Same single-versus-plural relabelling as in getExpiringOffersForCategory.
            if (data.size() == 1) {
                data.get(0).expiryLabel = context.getString(R.string.offExpToday);
                offer.expiryLabel = context.getString(R.string.offExpToday);
            } else if (data.size() > 1) {
                offer.expiryLabel = context.getString(R.string.offExpToday);
            } else {
                offer.expiryLabel = context.getString(R.string.offExpTodaySingle);
            }

            data.add(offer);
            cursor.moveToNext();
        }
        cursor.close();
        return data;
    }

    /**
     * Returns every offer of an enabled merchant expiring today or with a blank valid date,
     * skipping manually dated ones. The join on categories also drops merchants whose category row
     * is missing.
     */
    public ArrayList<Offer> getOffersExpiringToday(int categoryId) {
        ArrayList<Offer> data = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        calendar = Calendar.getInstance();

        Cursor cursor = db.rawQuery("SELECT * FROM merchants m JOIN offer_details ofd ON m.merchant_code = ofd.merchant_code JOIN categories cate ON m.category_id = cate.category_id WHERE m.flag =? AND ofd.flag =? AND ofd.valid_date_manual =? AND (valid_date =? OR valid_date = '')", new String[]{"1", "1", "0", dateFormatter.format(calendar.getTime())});
        int merchantCodeIndex = cursor.getColumnIndex("merchant_code");
        int merchantNameIndex = cursor.getColumnIndex("merchant_name");
        int merchantLogoIndex = cursor.getColumnIndex("merchant_logo");
        int receivedDateIndex = cursor.getColumnIndex("received_date");
        int messageIndex = cursor.getColumnIndex("full_message");
        int offerIdIndex = cursor.getColumnIndex("offer_id");
        int validDateIndex = cursor.getColumnIndex("valid_date");
        int newOfferIndex = cursor.getColumnIndex("new_offer");
        int campaignImageIndex = cursor.getColumnIndex("camp_imge");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Offer offer = new Offer();
            offer.merchantCode = cursor.getString(merchantCodeIndex);
            cursor.getString(merchantNameIndex);
            offer.merchantLogo = cursor.getString(merchantLogoIndex) == null ? "" : cursor.getString(merchantLogoIndex);
            offer.campaignImage = cursor.getString(campaignImageIndex) == null ? "" : cursor.getString(campaignImageIndex);
            offer.newOfferCount = cursor.getInt(newOfferIndex);
            offer.receivedDate = DateUtils.formatDate(cursor.getString(receivedDateIndex), "yyyy-MM-dd", "dd-MMM-yyyy");
            offer.fullMessage = cursor.getString(messageIndex);
            offer.offerId = cursor.getInt(offerIdIndex);
            offer.validDate = cursor.getString(validDateIndex);
            // A fixed text replaces the formatted date, since every row here expires today or has
            // no date.
            offer.validTillText = "Expiring today";

            if (!offer.campaignImage.equalsIgnoreCase("")) {
                offer.imageFlag = 1;
            } else {
                offer.imageFlag = 2;
            }

            if (data.size() == 1) {
                data.get(0).expiryLabel = context.getString(R.string.offExpToday);
                offer.expiryLabel = context.getString(R.string.offExpToday);
            } else if (data.size() > 1) {
                offer.expiryLabel = context.getString(R.string.offExpToday);
            } else {
                offer.expiryLabel = context.getString(R.string.offExpTodaySingle);
            }

            data.add(offer);
            cursor.moveToNext();
        }
        cursor.close();
        return data;
    }


    /**
     * Lists one merchant's current offers, matched by exact name, with the earliest valid date
     * first. A blank valid date sorts before any date, so undated offers come first.
     */
    public ArrayList<Offer> getMerchantOfferDetails(String merchantName, String categoryId) {
        ArrayList<Offer> data = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        calendar = Calendar.getInstance();

        // The join can match an offer once per merchant row sharing its code and name; GROUP BY
        // ofd.offer_id keeps each offer once.
        Cursor cursor = db.rawQuery("SELECT * FROM offer_details ofd JOIN merchants m ON m.merchant_code = ofd.merchant_code WHERE m.merchant_name =? AND (date('" + dateFormatter.format(calendar.getTime()) + "') <= ofd.valid_date OR ofd.valid_date = '') AND ofd.deleted =? AND ofd.flag =? GROUP BY ofd.offer_id ORDER BY ofd.valid_date ASC", new String[]{merchantName, "0", "1"});
        int offerIdIndex = cursor.getColumnIndex("offer_id");
        int merchantCodeIndex = cursor.getColumnIndex("merchant_code");
        int messageIndex = cursor.getColumnIndex("full_message");
        int validDateIndex = cursor.getColumnIndex("valid_date");
        int receivedDateIndex = cursor.getColumnIndex("received_date");
        int newOfferIndex = cursor.getColumnIndex("new_offer");
        int validDateManualIndex = cursor.getColumnIndex("valid_date_manual");
        int likeIndex = cursor.getColumnIndex("offer_like");
        int dislikeIndex = cursor.getColumnIndex("offer_dislike");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Offer offer = new Offer();
            offer.offerId = cursor.getInt(offerIdIndex);
            offer.merchantCode = cursor.getString(merchantCodeIndex);
            offer.fullMessage = cursor.getString(messageIndex).trim();
            offer.newOfferCount = cursor.getInt(newOfferIndex);
            offer.validDate = cursor.getString(validDateIndex);
            offer.validDateManual = cursor.getInt(validDateManualIndex);
            // Splits the stored yyyy-MM-dd valid date into day, abbreviated month name and year
            // for the card layout.
            offer.validDay = DateUtils.formatDate(cursor.getString(validDateIndex), "yyyy-MM-dd", "dd");
            offer.validMonth = DateUtils.formatDate(cursor.getString(validDateIndex), "yyyy-MM-dd", "MMM");
            offer.validYear = DateUtils.formatDate(cursor.getString(validDateIndex), "yyyy-MM-dd", "yyyy");
            offer.receivedDate = DateUtils.formatDate(cursor.getString(receivedDateIndex), "yyyy-MM-dd", "dd-MMM-yyyy");
            // validDate is overwritten here with the dd-MM-yyyy display form, so callers never see
            // the stored form from the line above.
            offer.validDate = DateUtils.formatDate(cursor.getString(validDateIndex), "yyyy-MM-dd", "dd-MM-yyyy");

            // Any non-zero like or dislike value shows the enabled icon. updateOfferLikes writes
            // these columns.
            if (cursor.getInt(likeIndex) == 0) {
                offer.likeIcon = R.drawable.ic_like;
            } else {
                offer.likeIcon = R.drawable.ic_like_enable;
            }
            if (cursor.getInt(dislikeIndex) == 0) {
                offer.dislikeIcon = R.drawable.ic_dislike;
            } else {
                offer.dislikeIcon = R.drawable.ic_dislike_enable;
            }
            data.add(offer);
            cursor.moveToNext();

        }
        cursor.close();
        return data;
    }

    /**
     * The keyword is bound straight to each LIKE, so a substring search needs the caller to add %
     * wildcards; without them LIKE matches whole values. SQLite's LIKE ignores case for ASCII
     * letters.
     */
    public ArrayList<Offer> searchOffers(String keyword) {
        ArrayList<Offer> data = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        calendar = Calendar.getInstance();

        // date(today) <= ofd.valid_date is false for a blank valid date, so, unlike the merchant
        // lists, search leaves out undated offers.
        Cursor cursor = db.rawQuery("SELECT * FROM merchants m JOIN offer_details ofd ON m.merchant_code = ofd.merchant_code JOIN categories cate ON m.category_id = cate.category_id WHERE m.flag =? AND cate.flag =? AND ofd.deleted =? AND ofd.flag =? AND date('" + dateFormatter.format(calendar.getTime()) + "') <= ofd.valid_date AND (cate.category_name LIKE ? OR m.merchant_name LIKE ? OR ofd.full_message LIKE ?) GROUP BY offer_id ORDER BY valid_date ASC", new String[]{"1", "1", "0", "1", keyword, keyword, keyword});
        int receivedDateIndex = cursor.getColumnIndex("received_date");
        int messageIndex = cursor.getColumnIndex("full_message");
        int offerIdIndex = cursor.getColumnIndex("offer_id");
        int validDateIndex = cursor.getColumnIndex("valid_date");
        int validDateManualIndex = cursor.getColumnIndex("valid_date_manual");
        int likeIndex = cursor.getColumnIndex("offer_like");
        int dislikeIndex = cursor.getColumnIndex("offer_dislike");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Offer offer = new Offer();
            offer.receivedDate = DateUtils.formatDate(cursor.getString(receivedDateIndex), "yyyy-MM-dd", "dd-MM-yyyy");
            offer.fullMessage = cursor.getString(messageIndex);
            offer.offerId = cursor.getInt(offerIdIndex);
            offer.validDate = cursor.getString(validDateIndex);
            offer.validDateManual = cursor.getInt(validDateManualIndex);
            offer.validDay = DateUtils.formatDate(cursor.getString(validDateIndex), "yyyy-MM-dd", "dd");
            offer.validMonth = DateUtils.formatDate(cursor.getString(validDateIndex), "yyyy-MM-dd", "MMM");
            offer.validYear = DateUtils.formatDate(cursor.getString(validDateIndex), "yyyy-MM-dd", "yyyy");
            offer.receivedDate = DateUtils.formatDate(cursor.getString(receivedDateIndex), "yyyy-MM-dd", "dd-MMM-yyyy");
            if (cursor.getInt(likeIndex) == 0) {
                offer.likeIcon = R.drawable.ic_like;
            } else {
                offer.likeIcon = R.drawable.ic_like_enable;
            }

            if (cursor.getInt(dislikeIndex) == 0) {
                offer.dislikeIcon = R.drawable.ic_dislike;
            } else {
                offer.dislikeIcon = R.drawable.ic_dislike_enable;
            }
            // The final validDate is the dd-MM-yyyy display form; the stored date was only needed
            // for the day, month and year fields.
            offer.validDate = DateUtils.formatDate(cursor.getString(validDateIndex), "yyyy-MM-dd", "dd-MM-yyyy");
            data.add(offer);
            cursor.moveToNext();
        }
        cursor.close();
        return data;
    }

    /**
     * Collects locally captured offers still waiting to be sent (server = 0), with the merchant
     * name from the join. custOfferId carries the local offer_id, and insertOfferServer and
     * markOfferServerSynced read it back as cust_offer_id to find the row.
     */
    public ArrayList<OfferResponse> getUnsyncedOffers() {
        ArrayList<OfferResponse> offerList = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT m.merchant_name, m.merchant_sms_code, ofd.category_id, ofd.received_date, ofd.full_time, ofd.full_message, ofd.valid_date, ofd.valid_date_manual, ofd.carrier_code, ofd.offer_id FROM offer_details ofd JOIN merchants m ON ofd.merchant_code= m.merchant_code WHERE ofd.server =? GROUP BY ofd.offer_id", new String[]{"0"});

        int merchantNameIndex = cursor.getColumnIndex("merchant_name");
        int smsCodeIndex = cursor.getColumnIndex("merchant_sms_code");
        int categoryIdIndex = cursor.getColumnIndex("category_id");
        int receivedDateIndex = cursor.getColumnIndex("received_date");
        int fullTimeIndex = cursor.getColumnIndex("full_time");
        int messageIndex = cursor.getColumnIndex("full_message");
        int validDateIndex = cursor.getColumnIndex("valid_date");
        int validDateManualIndex = cursor.getColumnIndex("valid_date_manual");
        int carrierCodeIndex = cursor.getColumnIndex("carrier_code");
        int offerIdIndex = cursor.getColumnIndex("offer_id");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            OfferResponse offerItem = new OfferResponse();
            offerItem.custOfferId = cursor.getInt(offerIdIndex);
            offerItem.merchantName = cursor.getString(merchantNameIndex);
            cursor.getString(smsCodeIndex);
            offerItem.smsCarrierCode = cursor.getString(carrierCodeIndex);
            offerItem.cateId = cursor.getInt(categoryIdIndex);
            // The message goes through StringUtils.cleanMessage before upload; the stored
            // full_message keeps its original text.
            offerItem.offerDetails = StringUtils.cleanMessage(cursor.getString(messageIndex));
            offerItem.offerValidDate = cursor.getString(validDateIndex);
            offerItem.offerValidDateManual = cursor.getInt(validDateManualIndex);
            offerItem.offerReceivedDate = cursor.getString(receivedDateIndex);
            offerItem.offerReceivedFullTime = cursor.getString(fullTimeIndex);
            offerList.add(offerItem);
            cursor.moveToNext();
        }
        cursor.close();
        return offerList;
    }


    /**
     * Merges every QR campaign, not filtered by merchant, with the named merchant's current
     * offers, then keeps one item per message text. The result is in message text order, not by
     * date.
     */
    public ArrayList<MerchantMessage> getMerchantMessages(String merchantName) {
        ArrayList<MerchantMessage> messages = getQrCampaigns();
        messages.addAll(getMerchantOffers(merchantName));
        // The TreeSet treats items with equal fullMessage as duplicates, and addAll keeps the
        // first one added. Since QR campaigns are added first, a campaign wins over an offer with
        // the same text.
        Set<MerchantMessage> set = new TreeSet<>(new Comparator<MerchantMessage>() {
            @Override
            public int compare(MerchantMessage o1, MerchantMessage o2) {
                return o1.fullMessage.compareTo(o2.fullMessage);
            }
        });
        set.addAll(messages);
        ArrayList<MerchantMessage> uniqueList = new ArrayList<>(set);

        return uniqueList;
    }

    /**
     * Like getMerchantOfferDetails, but with a case-insensitive name match and MerchantMessage
     * items whose offerType is 3, which sets them apart from the QR campaign types 1 and 2.
     */
    private ArrayList<MerchantMessage> getMerchantOffers(String merchantName) {
        ArrayList<MerchantMessage> data = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        calendar = Calendar.getInstance();

        // COLLATE NOCASE makes "SHOP" match a stored "shop"; this is why the local merchants
        // created upper-case by insertOfferResponse can still be found by a mixed-case name.
        Cursor cursor = db.rawQuery("SELECT * FROM offer_details ofd JOIN merchants m ON m.merchant_code = ofd.merchant_code WHERE m.merchant_name =? COLLATE NOCASE AND (date('" + dateFormatter.format(calendar.getTime()) + "') <= ofd.valid_date OR ofd.valid_date = '') AND ofd.deleted =? AND ofd.flag =? GROUP BY ofd.offer_id ORDER BY ofd.valid_date ASC", new String[]{merchantName, "0", "1"});
        int offerIdIndex = cursor.getColumnIndex("offer_id");
        int offerMessageIndex = cursor.getColumnIndex("full_message");
        int validDateIndex = cursor.getColumnIndex("valid_date");
        int receivedDateIndex = cursor.getColumnIndex("received_date");
        int newOfferIndex = cursor.getColumnIndex("new_offer");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            MerchantMessage offerItem = new MerchantMessage();

            offerItem.offerId = cursor.getInt(offerIdIndex);
            offerItem.fullMessage = cursor.getString(offerMessageIndex).trim();
            cursor.getInt(newOfferIndex);
            offerItem.offerType = 3;
            offerItem.validDate = cursor.getString(validDateIndex);
            offerItem.validDay = DateUtils.formatDate(cursor.getString(validDateIndex), "yyyy-MM-dd", "dd");
            offerItem.validMonth = DateUtils.formatDate(cursor.getString(validDateIndex), "yyyy-MM-dd", "MMM");
            offerItem.validYear = DateUtils.formatDate(cursor.getString(validDateIndex), "yyyy-MM-dd", "yyyy");
            offerItem.receivedDate = DateUtils.formatDate(cursor.getString(receivedDateIndex), "yyyy-MM-dd", "dd-MMM-yyyy");
            offerItem.validDate = DateUtils.formatDate(cursor.getString(validDateIndex), "yyyy-MM-dd", "dd-MM-yyyy");

            data.add(offerItem);
            cursor.moveToNext();
        }
        cursor.close();

        return data;
    }

    /**
     * Reads every QR campaign regardless of city, branch or expiry date, as MerchantMessage items.
     * offerType is 1 when a campaign image is present and 2 when it is not.
     */
    private ArrayList<MerchantMessage> getQrCampaigns() {
        ArrayList<MerchantMessage> data = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM qr_campaign", null);
        int campaignIdIndex = cursor.getColumnIndex("camp_id");
        int campaignMessageIndex = cursor.getColumnIndex("camp_message");
        int expiryDateIndex = cursor.getColumnIndex("camp_expiry_date");
        int campaignImageIndex = cursor.getColumnIndex("camp_imge");
        int brandIndex = cursor.getColumnIndex("brand");
        int brandLogoIndex = cursor.getColumnIndex("brand_logo");
        int receivedDateIndex = cursor.getColumnIndex("camp_received_date");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            MerchantMessage offer = new MerchantMessage();
            offer.offerId = cursor.getInt(campaignIdIndex);
            offer.fullMessage = cursor.getString(campaignMessageIndex);
            offer.campaignImage = cursor.getString(campaignImageIndex) == null ? "" : cursor.getString(campaignImageIndex);
            offer.validDate = cursor.getString(expiryDateIndex);
            offer.validTillText = String.format("Valid till %1$s", DateUtils.formatDate(cursor.getString(expiryDateIndex), "yyyy-MM-dd", "dd-MMM-yyyy"));
            offer.validDay = DateUtils.formatDate(cursor.getString(expiryDateIndex), "yyyy-MM-dd", "dd");
            offer.validMonth = DateUtils.formatDate(cursor.getString(expiryDateIndex), "yyyy-MM-dd", "MMM");
            offer.validYear = DateUtils.formatDate(cursor.getString(expiryDateIndex), "yyyy-MM-dd", "yyyy");
            offer.receivedDate = DateUtils.formatDate(cursor.getString(receivedDateIndex), "yyyy-MM-dd", "dd-MMM-yyyy");

            // The brand stands in for the merchant name and logo. A null brand blanks both, and a
            // null logo with a brand blanks only the logo.
            if (cursor.getString(brandIndex) == null) {
                offer.merchantName = "";
                offer.merchantLogo = "";
            } else {
                offer.merchantName = cursor.getString(brandIndex);
                offer.merchantLogo = cursor.getString(brandLogoIndex) == null ? "" : cursor.getString(brandLogoIndex);
            }

            if (!offer.campaignImage.equalsIgnoreCase("")) {
                offer.offerType = 1;
            } else {
                offer.offerType = 2;
            }
            data.add(offer);
            cursor.moveToNext();
        }
        cursor.close();
        return data;
    }

    /**
     * expiryTime carries jit_expiry_time, and imageUrl carries the merchant logo.
     */
    public ArrayList<CampaignRecord> getJitOffers() {
        // Reads every stored just-in-time offer; the offer details become the title.
        ArrayList<CampaignRecord> data = new ArrayList<>();

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query("jit_offers", null, null, null, null, null, null);
        cursor.getColumnIndex("merchant_name");
        int merchantLogoIndex = cursor.getColumnIndex("merchant_logo");
        int messageIndex = cursor.getColumnIndex("jit_offer_details");
        int expiryTimeIndex = cursor.getColumnIndex("jit_expiry_time");
        int offerImageIndex = cursor.getColumnIndex("jit_offer_image");
        int expiryTimeMillisIndex = cursor.getColumnIndex("jit_expiry_time_in_ms");
        cursor.getColumnIndex("brand");
        cursor.getColumnIndex("brand_logo");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CampaignRecord campaignRecord = new CampaignRecord();
            campaignRecord.title = cursor.getString(messageIndex);
            campaignRecord.offerImage = cursor.getString(offerImageIndex) == null ? "" : cursor.getString(offerImageIndex);
            // The stored millisecond value is added to the current time at the moment of reading.
            // A stored 3600000 yields a timestamp one hour after this call, so reading the list
            // again moves every timestamp forward.
            campaignRecord.timestamp = System.currentTimeMillis() + Long.valueOf(cursor.getString(expiryTimeMillisIndex));
            campaignRecord.imageUrl = cursor.getString(merchantLogoIndex) == null ? "" : cursor.getString(merchantLogoIndex);
            campaignRecord.expiryTime = cursor.getString(expiryTimeIndex);

            // imageFlag 1 when an offer image is present, 2 otherwise.
            if (!campaignRecord.offerImage.equalsIgnoreCase("")) {
                campaignRecord.imageFlag = 1;
            } else {
                campaignRecord.imageFlag = 2;
            }
            data.add(campaignRecord);
            cursor.moveToNext();
        }
        cursor.close();
        return data;
    }

    /**
     * Per-category form of getMerchantsWithOffers. It applies the same counting and no_of_days
     * window, adds newOfferFlag, and keeps the query's merchant order instead of sorting.
     */
    public ArrayList<OfferDetail> getMerchantsByCategory(String categoryId) {
        ArrayList<OfferDetail> data = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        calendar = Calendar.getInstance();
        // Only the merchant's own flag is checked here, not the category's, and merchants sharing
        // a name collapse to one row.
        Cursor merchantCursor = db.rawQuery("SELECT * FROM merchants WHERE category_id =? AND flag =? GROUP BY merchant_name", new String[]{categoryId, "1"});
        int merchantNameIndex = merchantCursor.getColumnIndex("merchant_name");
        int merchantCodeIndex = merchantCursor.getColumnIndex("merchant_code");
        int merchantLogoIndex = merchantCursor.getColumnIndex("merchant_logo");
        int masterIdIndex = merchantCursor.getColumnIndex("merchant_master_id");
        int favouriteIndex = merchantCursor.getColumnIndex("favourite");
        merchantCursor.moveToFirst();
        while (!merchantCursor.isAfterLast()) {

            OfferDetail offerDetail = new OfferDetail();
            offerDetail.merchantName = merchantCursor.getString(merchantNameIndex);
            offerDetail.merchantCode = merchantCursor.getInt(merchantCodeIndex);
            offerDetail.merchantLogo = merchantCursor.getString(merchantLogoIndex);
            offerDetail.merchantMasterId = merchantCursor.getInt(masterIdIndex);
            if (merchantCursor.getString(favouriteIndex) == null) {
                offerDetail.favouriteIcon = R.drawable.ic_favourite_disable;
            } else if (merchantCursor.getString(favouriteIndex).equalsIgnoreCase("")) {
                offerDetail.favouriteIcon = R.drawable.ic_favourite_disable;
            } else if (merchantCursor.getString(favouriteIndex).equalsIgnoreCase(("false"))) {
                offerDetail.favouriteIcon = R.drawable.ic_favourite_disable;
            } else if (merchantCursor.getString(favouriteIndex).equalsIgnoreCase("true")) {
                offerDetail.favouriteIcon = R.drawable.ic_favourite;
            } else {
                offerDetail.favouriteIcon = R.drawable.ic_favourite_disable;
            }
            Cursor offersCursor = db.rawQuery("SELECT ofd.received_date,ofd.valid_date,ofd.new_offer,m.merchant_name FROM offer_details ofd JOIN merchants m ON m.merchant_code = ofd.merchant_code WHERE m.merchant_name =? AND (date('" + dateFormatter.format(calendar.getTime()) + "') <= ofd.valid_date OR ofd.valid_date = '') AND ofd.deleted =? AND ofd.flag =? GROUP BY ofd.offer_id", new String[]{"" + merchantCursor.getString(merchantNameIndex), "0", "1"});
            int receivedDateIndex = offersCursor.getColumnIndex("received_date");
            int validDateIndex = offersCursor.getColumnIndex("valid_date");
            int newOfferIndex = offersCursor.getColumnIndex("new_offer");
            offersCursor.moveToFirst();

            int offerCount = 0;
            int newOfferCount = 0;
            while (!offersCursor.isAfterLast()) {
                try {
                    if (offersCursor.getString(validDateIndex).equalsIgnoreCase("") || offersCursor.getString(validDateIndex) == null) {
                        Date startDate = dateParser.parse(offersCursor.getString(receivedDateIndex));
                        long ageInDays = DateUtils.daysBetween(startDate, dateParser.parse(dateParser.format(Calendar.getInstance().getTime())));
                        if (ageInDays <= prefs.getInt("no_of_days", context.getResources().getInteger(R.integer.no_of_days))) {
                            offerCount++;
                        }
                    } else {
                        offerCount++;
                    }
                    // Unseen offers are tallied for every row read, including undated ones left
                    // out of offerCount by the age window, so a merchant can show the new marker
                    // only if it also has at least one counted offer.
                    if (offersCursor.getInt(newOfferIndex) == 1) {
                        newOfferCount++;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                offersCursor.moveToNext();
            }
            // Merchants with no counted offer are dropped. Otherwise newOfferFlag is 1 when at
            // least one offer is unseen and 0 when none is.
            if (offerCount > 0) {
                offerDetail.offerCount = "" + offerCount;
                if (newOfferCount > 0) {
                    offerDetail.newOfferFlag = 1;
                } else {
                    offerDetail.newOfferFlag = 0;
                }
                data.add(offerDetail);
            }
            offersCursor.close();
            merchantCursor.moveToNext();
        }
        merchantCursor.close();
        return data;
    }

    /**
     * Each area item's name is the branch pincode, not the branch name.
     */
    public ArrayList<NameIdItem> getAreas() {
        ArrayList<NameIdItem> data = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM area", null);
        int branchIdIndex = cursor.getColumnIndex("branch_id");
        int branchPincodeIndex = cursor.getColumnIndex("branch_pincode");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            NameIdItem nameIdItem = new NameIdItem();
            nameIdItem.id = cursor.getInt(branchIdIndex);
            nameIdItem.name = cursor.getString(branchPincodeIndex);
            data.add(nameIdItem);
            cursor.moveToNext();
        }
        cursor.close();
        return data;
    }

    /**
     * Values are stored as given. Readers treat 0 as off and any other number as on, so passing
     * "1" and "0" shows a liked, not disliked offer.
     */
    public void updateOfferLikes(String offerId, String like, String dislike) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("offer_like", like);
        values.put("offer_dislike", dislike);
        db.update("offer_details", values, "offer_id =?", new String[]{offerId});
    }

    /**
     * Clearing new_offer removes the offer from the unseen tallies in getMerchantsByCategory and
     * getSpecialCategories.
     */
    public void markOfferSeen(String offerId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("new_offer", 0);
        db.update("offer_details", values, "offer_id =?", new String[]{offerId});
    }

    /**
     * True when at least one offer that is not deleted and enabled has a valid date of today or
     * later. date(today) <= '' is false, so offers with a blank valid date don't count here.
     */
    public boolean hasActiveOffers() {
        SQLiteDatabase db = getWritableDatabase();
        calendar = Calendar.getInstance();
        Cursor cursor = db.rawQuery("SELECT * FROM offer_details ofd JOIN merchants m ON m.merchant_code = ofd.merchant_code WHERE date('" + dateFormatter.format(calendar.getTime()) + "') <= ofd.valid_date AND ofd.deleted =? AND ofd.flag =? GROUP BY ofd.offer_id ORDER BY ofd.valid_date ASC", new String[]{"0", "1"});
        boolean hasOffers = cursor.getCount() > 0;
        cursor.close();
        return hasOffers;
    }

    /**
     * Exact-text check against offer_details, usable before insertOfferResponse to skip a message
     * that is already stored.
     */
    public boolean offerMessageExists(String message) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM offer_details WHERE full_message =?", new String[]{message});
        boolean exist = (cursor != null && cursor.getCount() > 0);
        if (cursor != null)
            cursor.close();
        return exist;
    }


    /**
     * Applies the server's reply to an uploaded offer. The merchant with the given SMS code takes
     * the server's id and name, and the offer with cust_offer_id takes the same merchant code, so
     * the join between them still matches. The two updates run without a transaction, and a
     * missing JSON key throws.
     */
    public void insertOfferServer(JsonObject jsonObject) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.clear();
        values.put("merchant_code", jsonObject.get("merchant_id").getAsInt());
        values.put("merchant_name", jsonObject.get("merchant_name").getAsString());
        values.put("server", 1);

        db.update("merchants", values, "merchant_sms_code =?", new String[]{jsonObject.get("sms_code").getAsString()});
        values.clear();
        values.put("merchant_code", jsonObject.get("merchant_id").getAsInt());
        values.put("server", 1);
        db.update("offer_details", values, "offer_id =?", new String[]{"" + jsonObject.get("cust_offer_id").getAsInt()});
    }

    /**
     * Sets server = 1 only when the offer with cust_offer_id exists and joins a merchant row; the
     * merchant table itself is left unchanged.
     */
    public void markOfferServerSynced(JsonObject jsonObject) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        Cursor cursor = db.rawQuery("SELECT * FROM offer_details ofd JOIN merchants m ON ofd.merchant_code= m.merchant_code WHERE ofd.offer_id =?", new String[]{"" + jsonObject.get("cust_offer_id").getAsInt()});
        if (cursor.getCount() > 0) {
            values.clear();
            values.put("server", 1);
            db.update("offer_details", values, "offer_id =?", new String[]{"" + jsonObject.get("cust_offer_id").getAsInt()});
        }
        cursor.close();
    }

    /**
     * Returns offers that are synced (server = 1) and analysed locally (NLU_flag = 1), each with
     * its NLU fields; GROUP BY ofd.offer_id yields one item per offer even when several NLU rows
     * exist.
     */
    public ArrayList<OffersNLUModel> getNluOffers() {
        ArrayList<OffersNLUModel> nluModelArrayList = new ArrayList<>();

        SQLiteDatabase db = getWritableDatabase();
        Cursor offerCursor = db.rawQuery("SELECT * FROM offer_details ofd JOIN offers_nlu onlu ON ofd.offer_id= onlu.offer_id WHERE ofd.server =? AND NLU_flag =? GROUP BY ofd.offer_id", new String[]{"1", "1"});
        int messageIndex = offerCursor.getColumnIndex("full_message");
        int offerIdIndex = offerCursor.getColumnIndex("offer_id");
        int merchantNameIndex = offerCursor.getColumnIndex("nlu_merchant_name");
        int offersIndex = offerCursor.getColumnIndex("nlu_offers");
        int couponCodeIndex = offerCursor.getColumnIndex("nlu_coupon_code");
        int validityIndex = offerCursor.getColumnIndex("nlu_validity");
        int cashbackIndex = offerCursor.getColumnIndex("nlu_cashback");
        int pointsIndex = offerCursor.getColumnIndex("nlu_points");
        int bonusIndex = offerCursor.getColumnIndex("nlu_bonus");
        int offerApplicableIndex = offerCursor.getColumnIndex("nlu_offer_applicable");
        int offerProductIndex = offerCursor.getColumnIndex("nlu_offer_product");
        int branchIndex = offerCursor.getColumnIndex("nlu_offer_branch");
        int offerTimeIndex = offerCursor.getColumnIndex("nlu_offer_time");
        int phnoIndex = offerCursor.getColumnIndex("nlu_phno");
        int urlIndex = offerCursor.getColumnIndex("nlu_url");
        int T_CIndex = offerCursor.getColumnIndex("nlu_T_C");

        offerCursor.moveToFirst();
        while (!offerCursor.isAfterLast()) {
            OffersNLUModel offerItem = new OffersNLUModel();
            offerItem.offerId = offerCursor.getInt(offerIdIndex);
            offerItem.messageDetails = offerCursor.getString(messageIndex);
            offerItem.nluMerchantName = offerCursor.getString(merchantNameIndex);
            offerItem.offerBranch = offerCursor.getString(branchIndex);
            offerItem.offers = offerCursor.getString(offersIndex);
            offerItem.offerCode = offerCursor.getString(couponCodeIndex);
            offerItem.offersValidity = offerCursor.getString(validityIndex);
            offerItem.cashBack = offerCursor.getString(cashbackIndex);
            offerItem.points = offerCursor.getString(pointsIndex);
            offerItem.bonus = offerCursor.getString(bonusIndex);
            offerItem.offerApplicable = offerCursor.getString(offerApplicableIndex);
            offerItem.offerProduct = offerCursor.getString(offerProductIndex);
            offerItem.offerTime = offerCursor.getString(offerTimeIndex);
            offerItem.uRL = offerCursor.getString(urlIndex);
            offerItem.t_c = offerCursor.getString(T_CIndex);
            offerItem.phno = offerCursor.getString(phnoIndex);

            nluModelArrayList.add(offerItem);

            offerCursor.moveToNext();
        }
        offerCursor.close();

        return nluModelArrayList;
    }

    /**
     * Returns an empty model when the offer has no NLU row; with several rows, the fields of the
     * last row read are kept.
     */
    public OffersNLUModel getNluOffer(int offerId) {
        OffersNLUModel offerItem = new OffersNLUModel();

        SQLiteDatabase db = getWritableDatabase();
        Cursor offerCursor = db.rawQuery("SELECT * FROM offers_nlu WHERE offer_id =?", new String[]{String.valueOf(offerId)});
        int merchantNameIndex = offerCursor.getColumnIndex("nlu_merchant_name");
        int offersIndex = offerCursor.getColumnIndex("nlu_offers");
        int couponCodeIndex = offerCursor.getColumnIndex("nlu_coupon_code");
        int validityIndex = offerCursor.getColumnIndex("nlu_validity");
        int cashbackIndex = offerCursor.getColumnIndex("nlu_cashback");
        int pointsIndex = offerCursor.getColumnIndex("nlu_points");
        int bonusIndex = offerCursor.getColumnIndex("nlu_bonus");
        int offerApplicableIndex = offerCursor.getColumnIndex("nlu_offer_applicable");
        int offerProductIndex = offerCursor.getColumnIndex("nlu_offer_product");
        int branchIndex = offerCursor.getColumnIndex("nlu_offer_branch");
        int offerTimeIndex = offerCursor.getColumnIndex("nlu_offer_time");
        int phnoIndex = offerCursor.getColumnIndex("nlu_phno");
        int urlIndex = offerCursor.getColumnIndex("nlu_url");
        int T_CIndex = offerCursor.getColumnIndex("nlu_T_C");

        offerCursor.moveToFirst();
        while (!offerCursor.isAfterLast()) {
            offerItem.nluMerchantName = offerCursor.getString(merchantNameIndex);
            offerItem.offerBranch = offerCursor.getString(branchIndex);
            offerItem.offers = offerCursor.getString(offersIndex);
            offerItem.offerCode = offerCursor.getString(couponCodeIndex);
            offerItem.offersValidity = offerCursor.getString(validityIndex);
            offerItem.cashBack = offerCursor.getString(cashbackIndex);
            offerItem.points = offerCursor.getString(pointsIndex);
            offerItem.bonus = offerCursor.getString(bonusIndex);
            offerItem.offerApplicable = offerCursor.getString(offerApplicableIndex);
            offerItem.offerProduct = offerCursor.getString(offerProductIndex);
            offerItem.offerTime = offerCursor.getString(offerTimeIndex);
            offerItem.uRL = offerCursor.getString(urlIndex);
            offerItem.t_c = offerCursor.getString(T_CIndex);
            offerItem.phno = offerCursor.getString(phnoIndex);

            offerCursor.moveToNext();
        }
        offerCursor.close();

        return offerItem;
    }


    /**
     * Lists offers still waiting for analysis (NLU_flag = 0), including deleted and disabled ones.
     * Each pass of insertNluOffer or markNluSkipped removes an offer from this list.
     */
    public ArrayList<OfferResponse> getNonNluOffers() {
        ArrayList<OfferResponse> offerList = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM offer_details WHERE NLU_flag =?", new String[]{"0"});
        int messageIndex = cursor.getColumnIndex("full_message");
        int offerIdIndex = cursor.getColumnIndex("offer_id");
        int validDateIndex = cursor.getColumnIndex("valid_date");
        int validDateManualIndex = cursor.getColumnIndex("valid_date_manual");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            OfferResponse offerItem = new OfferResponse();
            offerItem.custOfferId = cursor.getInt(offerIdIndex);
            offerItem.offerDetails = cursor.getString(messageIndex);
            offerItem.offerValidDate = cursor.getString(validDateIndex);
            offerItem.offerValidDateManual = cursor.getInt(validDateManualIndex);
            offerList.add(offerItem);
            cursor.moveToNext();
        }
        cursor.close();
        return offerList;
    }

    /**
     * Flag 2, the same value a server NLU payload sets, takes the offer out of both
     * getNonNluOffers and getNluOffers.
     */
    public void markNluSkipped(int offerId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("NLU_flag", 2);
        db.update("offer_details", values, "offer_id =?", new String[]{"" + offerId});
    }

    /**
     * Counts rows still at flag 0 for this id, so it is also true for an offer id that does not
     * exist: id 999 with no row gives 0 matches, which returns true.
     */
    public boolean isOfferNluDone(int offerId) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM offer_details WHERE offer_id =? AND NLU_flag =?", new String[]{String.valueOf(offerId), "0"});
        boolean done = cursor.getCount() == 0;
        cursor.close();
        return done;
    }

    /**
     * Soft-deletes every offer whose text equals the message; the rows stay, and the read queries
     * skip them through deleted = 0. Concatenating "" turns a null message into the text "null".
     */
    public void markOfferDeleted(String fullMessage) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        db.update("offer_details", values, "full_message =?", new String[]{fullMessage + ""});
    }

    /**
     * itemType 1 updates the qr_campaign table by camp_id. itemType 2 updates current_offers by
     * current_offer_id. Other types are ignored.
     */
    public void markStoreVisits(ArrayList<ItemTypeRef> itemTypeRefs) {
        // Runs one update per item without a transaction, so items before a failure stay marked.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        for (int i = 0; i < itemTypeRefs.size(); i++) {
            if (itemTypeRefs.get(i).itemType == 1) {
                values.clear();
                values.put("store_visit", 1);
                db.update("qr_campaign", values, "camp_id =?", new String[]{String.valueOf(itemTypeRefs.get(i).itemId)});
            } else if (itemTypeRefs.get(i).itemType == 2) {
                values.clear();
                values.put("store_visit", 1);
                db.update("current_offers", values, "current_offer_id =?", new String[]{String.valueOf(itemTypeRefs.get(i).itemId)});
            }
        }
    }

    /**
     * Collects rows not yet visited (store_visit = 0) from qr_campaign as type 1 and from
     * current_offers as type 2, in that order. The list can be passed straight back to
     * markStoreVisits.
     */
    public ArrayList<ItemTypeRef> getStoreVisitItems() {
        ArrayList<ItemTypeRef> itemTypeRefs = new ArrayList<>();
        ItemTypeRef itemTypeRef;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM qr_campaign WHERE store_visit =?", new String[]{"0"});
        int campaignIdIndex = cursor.getColumnIndex("camp_id");
        int merchantIndex = cursor.getColumnIndex("merchant_code");
        int cityIndex = cursor.getColumnIndex("city_id");
        int branchIndex = cursor.getColumnIndex("branch_id");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            itemTypeRef = new ItemTypeRef();
            itemTypeRef.itemId = cursor.getInt(campaignIdIndex);
            cursor.getInt(merchantIndex);
            cursor.getInt(cityIndex);
            cursor.getInt(branchIndex);
            itemTypeRef.itemType = 1;
            itemTypeRefs.add(itemTypeRef);
            cursor.moveToNext();
        }

        Cursor currentOffersCursor = db.rawQuery("SELECT * FROM current_offers WHERE store_visit =?", new String[]{"0"});
        int currentOfferIdIndex = currentOffersCursor.getColumnIndex("current_offer_id");
        int currentMerchantIndex = currentOffersCursor.getColumnIndex("merchant_code");
        int currentCityIndex = currentOffersCursor.getColumnIndex("city_id");
        int currentBranchIndex = currentOffersCursor.getColumnIndex("branch_id");
        currentOffersCursor.moveToFirst();
        while (!currentOffersCursor.isAfterLast()) {
            itemTypeRef = new ItemTypeRef();
            itemTypeRef.itemId = currentOffersCursor.getInt(currentOfferIdIndex);
            currentOffersCursor.getInt(currentMerchantIndex);
            currentOffersCursor.getInt(currentCityIndex);
            currentOffersCursor.getInt(currentBranchIndex);
            itemTypeRef.itemType = 2;
            itemTypeRefs.add(itemTypeRef);
            currentOffersCursor.moveToNext();
        }

        cursor.close();
        currentOffersCursor.close();
        return itemTypeRefs;
    }

    /**
     * Appends each city in one transaction; getCities reads them back in stored order.
     */
    public void insertCities(CitiesResponse citiesResponse) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            for (CitiesResponse.City city : emptyIfNull(citiesResponse.cities)) {
                values.put("city_id", city.cityId);
                values.put("city_name", city.cityName);
                db.insert("city", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Joins on the offer's own category_id, not the merchant's, and needs both merchant and offer
     * enabled. It returns a blank Offer when no row matches, and the last row wins when several
     * do.
     */
    public Offer getOfferDetail(int offerId) {
        Offer offerDetail = new Offer();

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM offer_details ofd JOIN merchants m ON ofd.merchant_code = m.merchant_code JOIN categories cate ON ofd.category_id = cate.category_id WHERE m.flag =? AND ofd.flag =? AND ofd.offer_id =?", new String[]{"1", "1", "" + offerId});
        int merchantNameIndex = cursor.getColumnIndex("merchant_name");
        int merchantCodeIndex = cursor.getColumnIndex("merchant_code");
        int categoryNameIndex = cursor.getColumnIndex("category_name");
        int categoryImageIndex = cursor.getColumnIndex("category_image");
        int messageIndex = cursor.getColumnIndex("full_message");
        int validDateIndex = cursor.getColumnIndex("valid_date");
        int receivedDateIndex = cursor.getColumnIndex("received_date");
        int merchantLogoIndex = cursor.getColumnIndex("merchant_logo");
        int validDateManualIndex = cursor.getColumnIndex("valid_date_manual");
        int campaignImageIndex = cursor.getColumnIndex("camp_imge");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            offerDetail = new Offer();
            offerDetail.merchantCode = cursor.getString(merchantCodeIndex);
            offerDetail.merchantLogo = cursor.getString(merchantLogoIndex);
            offerDetail.merchantName = cursor.getString(merchantNameIndex);
            String.format("%1$s > %2$s", cursor.getString(categoryNameIndex), cursor.getString(merchantNameIndex));
            offerDetail.fullMessage = cursor.getString(messageIndex);
            offerDetail.categoryImage = cursor.getString(categoryImageIndex);
            offerDetail.campaignImage = cursor.getString(campaignImageIndex);
            offerDetail.validDate = cursor.getString(validDateIndex);
            offerDetail.validDateManual = cursor.getInt(validDateManualIndex);
            offerDetail.validDay = DateUtils.formatDate(cursor.getString(validDateIndex), "yyyy-MM-dd", "dd");
            offerDetail.validMonth = DateUtils.formatDate(cursor.getString(validDateIndex), "yyyy-MM-dd", "MMM");
            offerDetail.validYear = DateUtils.formatDate(cursor.getString(validDateIndex), "yyyy-MM-dd", "yyyy");
            // This method gives receivedDate as dd-MM-yyyy, while the list methods use
            // dd-MMM-yyyy.
            offerDetail.receivedDate = DateUtils.formatDate(cursor.getString(receivedDateIndex), "yyyy-MM-dd", "dd-MM-yyyy");
            cursor.moveToNext();
        }
        cursor.close();
        return offerDetail;
    }

    /**
     * Exact-text check against campaign messages, usable before insertCampaign to skip a campaign
     * already stored.
     */
    public boolean campaignMessageExists(String campaignMessage) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM campaign WHERE camp_message =?", new String[]{campaignMessage});
        boolean exist = (cursor != null && cursor.getCount() > 0);
        if (cursor != null)
            cursor.close();
        return exist;
    }

    /**
     * Fills one campaign's detail, taking the category image and merchant logo from separate
     * lookups by the campaign's ids. Null coupon, image, site link and terms become "", and an
     * unknown id returns an empty CampaignDetail.
     */
    public CampaignDetail getCampaignById(int campaignId) {
        CampaignDetail campaignDetail = new CampaignDetail();

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query("campaign", null, "camp_id =?", new String[]{String.valueOf(campaignId)}, null, null, null);
        int merchantNameIndex = cursor.getColumnIndex("merchant_name");
        int amountIndex = cursor.getColumnIndex("camp_amt");
        int modeIndex = cursor.getColumnIndex("camp_mod");
        int couponIndex = cursor.getColumnIndex("camp_cpn");
        int messageIndex = cursor.getColumnIndex("camp_message");
        int expiryDateIndex = cursor.getColumnIndex("camp_expiry_date");
        int receivedDateIndex = cursor.getColumnIndex("camp_received_date");
        int categoryIndex = cursor.getColumnIndex("category_id");
        int merchantIndex = cursor.getColumnIndex("merchant_code");
        int campImageIndex = cursor.getColumnIndex("camp_imge");
        int siteLinkIndex = cursor.getColumnIndex("site_link");
        int tcIndex = cursor.getColumnIndex("T_C");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Cursor categoryCursor = db.query("categories", null, "category_id =?", new String[]{String.valueOf(cursor.getInt(categoryIndex))}, null, null, null);
            int categoryImageIndex = categoryCursor.getColumnIndex("category_image");
            categoryCursor.moveToFirst();
            while (!categoryCursor.isAfterLast()) {
                campaignDetail.categoryImage = categoryCursor.getString(categoryImageIndex);
                categoryCursor.moveToNext();
            }
            categoryCursor.close();

            Cursor merchantCursor = db.query("merchants", null, "merchant_code =?", new String[]{String.valueOf(cursor.getInt(merchantIndex))}, null, null, null);
            int merchantLogoIndex = merchantCursor.getColumnIndex("merchant_logo");
            merchantCursor.moveToFirst();
            while (!merchantCursor.isAfterLast()) {
                campaignDetail.merchantLogo = merchantCursor.getString(merchantLogoIndex);
                merchantCursor.moveToNext();
            }
            merchantCursor.close();

            campaignDetail.merchantName = cursor.getString(merchantNameIndex);
            campaignDetail.offerAmount = cursor.getString(amountIndex);
            campaignDetail.offerModel = cursor.getString(modeIndex);
            campaignDetail.offerCoupon = cursor.getString(couponIndex) == null ? "" : cursor.getString(couponIndex);
            campaignDetail.body = cursor.getString(messageIndex);
            campaignDetail.expiryDate = cursor.getString(expiryDateIndex);
            campaignDetail.offerReceivedDate = cursor.getString(receivedDateIndex);
            campaignDetail.campaignImage = cursor.getString(campImageIndex) == null ? "" : cursor.getString(campImageIndex);
            campaignDetail.siteLink = cursor.getString(siteLinkIndex) == null ? "" : cursor.getString(siteLinkIndex);
            campaignDetail.termsAndConditions = cursor.getString(tcIndex) == null ? "" : cursor.getString(tcIndex);
            cursor.moveToNext();
        }
        cursor.close();
        return campaignDetail;
    }

    /**
     * Lists campaigns whose expiry date is today or later. The inner join drops a campaign whose
     * merchant_code has no merchant row, and repeats it once per matching merchant row.
     */
    public ArrayList<Campaign> getCampaigns() {
        ArrayList<Campaign> data = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        calendar = Calendar.getInstance();
        Cursor cursor = db.rawQuery("SELECT * FROM campaign camp JOIN merchants mer ON camp.merchant_code = mer.merchant_code WHERE (date('" + dateFormatter.format(calendar.getTime()) + "') <= camp.camp_expiry_date)", null);
        int campaignIdIndex = cursor.getColumnIndex("camp_id");
        int logoIndex = cursor.getColumnIndex("merchant_logo");
        int merchantNameIndex = cursor.getColumnIndex("merchant_name");
        int messageIndex = cursor.getColumnIndex("camp_message");
        int expiryDateIndex = cursor.getColumnIndex("camp_expiry_date");
        int receivedDateIndex = cursor.getColumnIndex("camp_received_date");
        int campaignImageIndex = cursor.getColumnIndex("camp_imge");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Campaign record = new Campaign();
            record.campaignId = cursor.getInt(campaignIdIndex);
            record.offerDetails = cursor.getString(messageIndex);
            cursor.getString(merchantNameIndex);
            record.expiryDate = cursor.getString(expiryDateIndex);
            record.validTill = String.format("Valid till %1$s", DateUtils.formatDate(cursor.getString(expiryDateIndex), "yyyy-MM-dd", "dd-MMM-yyyy"));
            record.receivedDate = DateUtils.formatDate(cursor.getString(receivedDateIndex), "yyyy-MM-dd", "dd-MMM-yyyy");
            record.campaignImage = cursor.getString(campaignImageIndex) == null ? "" : cursor.getString(campaignImageIndex);
            record.merchantLogo = cursor.getString(logoIndex) == null ? "" : cursor.getString(logoIndex);

            if (!record.campaignImage.equalsIgnoreCase("")) {
                record.imageFlag = 1;
            } else {
                record.imageFlag = 2;
            }
            data.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        return data;
    }

    /**
     * Same lookup as getCampaignById but on qr_campaign, with the merchant logo taken from the
     * campaign row itself. Null fields are passed through unchanged here.
     */
    public CampaignDetail getQrCampaignById(int campaignId) {
        CampaignDetail campaignDetail = new CampaignDetail();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query("qr_campaign", null, "camp_id =?", new String[]{String.valueOf(campaignId)}, null, null, null);
        int merchantNameIndex = cursor.getColumnIndex("merchant_name");
        int amountIndex = cursor.getColumnIndex("camp_amt");
        int modeIndex = cursor.getColumnIndex("camp_mod");
        int couponIndex = cursor.getColumnIndex("camp_cpn");
        int messageIndex = cursor.getColumnIndex("camp_message");
        int expiryDateIndex = cursor.getColumnIndex("camp_expiry_date");
        int receivedDateIndex = cursor.getColumnIndex("camp_received_date");
        int categoryIndex = cursor.getColumnIndex("category_id");
        int merchantLogoIndex = cursor.getColumnIndex("merchant_logo");
        int campImageIndex = cursor.getColumnIndex("camp_imge");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Cursor categoryCursor = db.query("categories", null, "category_id =?", new String[]{String.valueOf(cursor.getInt(categoryIndex))}, null, null, null);
            int categoryImageIndex = categoryCursor.getColumnIndex("category_image");
            categoryCursor.moveToFirst();
            while (!categoryCursor.isAfterLast()) {
                campaignDetail.categoryImage = categoryCursor.getString(categoryImageIndex);
                categoryCursor.moveToNext();
            }
            categoryCursor.close();

            campaignDetail.merchantName = cursor.getString(merchantNameIndex);
            campaignDetail.merchantLogo = cursor.getString(merchantLogoIndex);
            campaignDetail.offerAmount = cursor.getString(amountIndex);
            campaignDetail.offerModel = cursor.getString(modeIndex);
            campaignDetail.offerCoupon = cursor.getString(couponIndex);
            campaignDetail.body = cursor.getString(messageIndex);
            campaignDetail.expiryDate = cursor.getString(expiryDateIndex);
            campaignDetail.offerReceivedDate = cursor.getString(receivedDateIndex);
            campaignDetail.campaignImage = cursor.getString(campImageIndex);
            cursor.moveToNext();
        }
        cursor.close();
        return campaignDetail;
    }

    /**
     * Builds the special-category tiles: per-category offer counts and an unseen marker, then
     * sorting and tile sizes. offerCount stays "0" when nothing counts.
     */
    public ArrayList<Category> getSpecialCategories() {
        ArrayList<Category> data = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        calendar = Calendar.getInstance();

        Cursor specialCategoryCursor = db.rawQuery("SELECT * FROM categories WHERE flag =? AND category_special =? ORDER BY category_position ASC", new String[]{"1", "2"});
        int categoryIdIndex = specialCategoryCursor.getColumnIndex("category_id");
        int categoryNameIndex = specialCategoryCursor.getColumnIndex("category_name");
        int categorySpecialIndex = specialCategoryCursor.getColumnIndex("category_special");
        int categoryImageIndex = specialCategoryCursor.getColumnIndex("category_image");
        int categoryImagePortraitIndex = specialCategoryCursor.getColumnIndex("category_image_portrait");
        int categoryImageLandscapeIndex = specialCategoryCursor.getColumnIndex("category_image_landscape");

        specialCategoryCursor.moveToFirst();
        while (!specialCategoryCursor.isAfterLast()) {
            Category category = new Category();
            category.id = specialCategoryCursor.getInt(categoryIdIndex);
            category.name = specialCategoryCursor.getString(categoryNameIndex);
            category.offerCount = "0";
            specialCategoryCursor.getInt(categorySpecialIndex);
            category.portraitImage = specialCategoryCursor.getString(categoryImagePortraitIndex);
            category.newOfferCount = 0;
            specialCategoryCursor.getString(categoryImageIndex);
            // The landscape image is used when non-empty; an empty landscape falls back to
            // category_image, and a null one leaves imageUrl null. Every tile starts 150 high.
            if (specialCategoryCursor.getString(categoryImageLandscapeIndex) != null) {
                if (specialCategoryCursor.getString(categoryImageLandscapeIndex).equalsIgnoreCase("")) {
                    category.imageUrl = specialCategoryCursor.getString(categoryImageIndex);
                    category.height = 150;
                } else {
                    category.imageUrl = specialCategoryCursor.getString(categoryImageLandscapeIndex);
                    category.height = 150;
                }
            } else {
                category.imageUrl = specialCategoryCursor.getString(categoryImageLandscapeIndex);
                category.height = 150;
            }

            // ORDER BY full_time DESC puts the newest offer first. newOfferCount takes the first
            // non-zero new_offer value, so it becomes 1 as soon as any counted-or-not offer of the
            // category is unseen.
            Cursor categoryOffersCursor = db.rawQuery("SELECT new_offer,received_date,valid_date FROM merchants m JOIN offer_details ofd ON m.merchant_code = ofd.merchant_code WHERE m.category_id =? AND m.flag =? AND (date('" + dateFormatter.format(calendar.getTime()) + "') <= ofd.valid_date OR ofd.valid_date = '') AND ofd.flag =? AND ofd.deleted =? ORDER BY full_time DESC", new String[]{category.id + "", "1", "1", "0"});
            int receivedDateIndex = categoryOffersCursor.getColumnIndex("received_date");
            int validDateIndex = categoryOffersCursor.getColumnIndex("valid_date");
            int newOfferIndex = categoryOffersCursor.getColumnIndex("new_offer");

            categoryOffersCursor.moveToFirst();
            int offerCount = 0;
            while (!categoryOffersCursor.isAfterLast()) {
                try {
                    if (category.newOfferCount == 0) {
                        category.newOfferCount = categoryOffersCursor.getInt(newOfferIndex);
                    }
                    // Same no_of_days window as the merchant lists: an undated offer counts only
                    // while its received date is at most that many days back.
                    if (categoryOffersCursor.getString(validDateIndex).equalsIgnoreCase("") || categoryOffersCursor.getString(validDateIndex) == null) {
                        Date startDate = dateParser.parse(categoryOffersCursor.getString(receivedDateIndex));
                        long ageInDays = DateUtils.daysBetween(startDate, dateParser.parse(dateParser.format(Calendar.getInstance().getTime())));
                        if (ageInDays <= prefs.getInt("no_of_days", context.getResources().getInteger(R.integer.no_of_days))) {
                            offerCount++;
                        }
                    } else {
                        offerCount++;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                categoryOffersCursor.moveToNext();
            }
            if (offerCount > 0) {
                category.offerCount = offerCount + "";
            }
            categoryOffersCursor.close();
            data.add(category);
            specialCategoryCursor.moveToNext();
        }
        // After CategoryComparator orders the list, the first tile and, with more than two tiles,
        // the second-to-last switch to the portrait image at 200 by 250. With five tiles, indexes
        // 0 and 3 change; with two, only index 0; with three, indexes 0 and 1.
        Collections.sort(data, new CategoryComparator());
        if (data.size() > 0) {
            data.get(0).imageUrl = data.get(0).portraitImage;
            data.get(0).width = 200;
            data.get(0).height = 250;
        }

        if (data.size() > 2) {
            data.get(data.size() - 2).imageUrl = data.get(data.size() - 2).portraitImage;
            data.get(data.size() - 2).width = 200;
            data.get(data.size() - 2).height = 250;
        }

        specialCategoryCursor.close();
        return data;
    }
}
