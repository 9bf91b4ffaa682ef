/*
 * Defines the app's SQLite schema in two ways that must agree. createTables builds every table at
 * once on an empty database. upgradeTables brings an older database forward by applying each
 * versioned step whose number is above oldVersion, in ascending order. The steps are plain if
 * blocks rather than else-if, so a database at version 3 runs the blocks for 4, 5, 6 and 7 in
 * turn, and newVersion is not read. A column added in a step must also appear in createTables, or
 * fresh and upgraded installs would differ.
 */
package com.renterio.offapop.database2;

import android.database.sqlite.SQLiteDatabase;

public class DbSchema {


    /**
     * Uses CREATE TABLE without IF NOT EXISTS, so it fails on a database that already has any of
     * these tables and belongs only on first creation. Only offer_details and
     * message_blocking_word have autoincrement keys; no other table declares a key, so duplicate
     * rows are not rejected.
     */
    public void createTables(SQLiteDatabase db){

        //create table city
        db.execSQL("CREATE TABLE city(city_id INTEGER,city_name TEXT)");

        //create area table
        db.execSQL("CREATE TABLE area(branch_id INTEGER,city_id INTEGER ,branch_name TEXT ,pincode TEXT ,branch_pincode TEXT)");

        //create table categories
        db.execSQL("CREATE TABLE categories(category_id INTEGER,category_name TEXT,category_image TEXT,category_image_portrait TEXT,category_image_landscape TEXT,category_position INTEGER,category_special INTEGER,flag INTEGER DEFAULT 1)");

        //create table categories_keyword
        db.execSQL("CREATE TABLE categories_keyword(category_id INTEGER ,keyword TEXT,keyword_image TEXT)");

        //create table malls
        db.execSQL("CREATE TABLE malls(mall_id INTEGER,city_id INTEGER,mall_name TEXT,address TEXT,fencing_meters INTEGER,latitude TEXT,longitude TEXT)");

        //create table merchants
        db.execSQL("CREATE TABLE merchants(merchant_code INTEGER,merchant_master_id INTEGER DEFAULT 0,category_id INTEGER ,merchant_name TEXT,merchant_sms_code TEXT,merchant_logo TEXT,favourite TEXT,server INTEGER,flag INTEGER DEFAULT 1)");

        //create offer_details table
        db.execSQL("CREATE TABLE offer_details(merchant_code INTEGER,offer_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,category_id INTEGER DEFAULT 0,full_message TEXT,carrier_code TEXT,valid_date TEXT,valid_date_manual INTEGER DEFAULT 0,received_date TEXT,full_time TEXT,deleted INTEGER DEFAULT 0,new_offer INTEGER,NLU_flag INTEGER DEFAULT 0,server INTEGER,offer_like INTEGER DEFAULT 0,offer_dislike INTEGER DEFAULT 0,flag INTEGER DEFAULT 1,camp_id INTEGER DEFAULT 0,camp_imge TEXT)");

        //create offers_nlu table
        db.execSQL("CREATE TABLE offers_nlu(offer_id INTEGER,nlu_merchant_name TEXT,nlu_offers TEXT,nlu_cashback TEXT,nlu_points TEXT,nlu_bonus TEXT,nlu_coupon_code TEXT,nlu_offer_applicable TEXT,nlu_offer_product TEXT,nlu_offer_time TEXT,nlu_validity TEXT,nlu_offer_branch TEXT,nlu_phno TEXT,nlu_url TEXT,nlu_T_C TEXT)");

        //create date_matcher table
        db.execSQL("CREATE TABLE date_matcher(id INTEGER,pattern_base TEXT,pattern_group INTEGER,date_format TEXT,year_concat INTEGER,days_pattern INTEGER,hours_pattern INTEGER,check_year INTEGER)");

        //create campaign table
        db.execSQL("CREATE TABLE campaign(camp_id INTEGER,category_id TEXT,merchant_code INTEGER,city_id INTEGER,branch_id INTEGER,merchant_name TEXT,shop_category TEXT,brand TEXT,brand_logo TEXT,camp_tile TEXT,camp_message TEXT,camp_amt TEXT,camp_mod TEXT,camp_cpn TEXT,camp_imge TEXT,site_link TEXT,T_C TEXT,camp_expiry_date TEXT,camp_received_date TEXT,camp_read_update INTEGER DEFAULT 0,store_visit INTEGER DEFAULT 0)");

        //create qr_campaign table
        db.execSQL("CREATE TABLE qr_campaign(camp_id INTEGER,category_id TEXT,merchant_code INTEGER,merchant_logo TEXT,city_id INTEGER,branch_id INTEGER,merchant_name TEXT,shop_category TEXT,brand TEXT,brand_logo TEXT,camp_tile TEXT,camp_message TEXT,camp_amt TEXT,camp_mod TEXT,camp_cpn TEXT,camp_imge TEXT,camp_expiry_date TEXT,camp_received_date TEXT,camp_read_update INTEGER DEFAULT 0,store_visit INTEGER DEFAULT 0)");

        //create current_offers table
        db.execSQL("CREATE TABLE current_offers(current_offer_id INTEGER,category_id TEXT,merchant_code INTEGER,merchant_logo TEXT,city_id INTEGER,branch_id INTEGER,merchant_name TEXT,shop_category TEXT,brand TEXT,brand_logo TEXT,current_offer_details TEXT,current_offer_title TEXT,full_message TEXT,valid_date TEXT,received_date TEXT,full_time TEXT,store_visit INTEGER DEFAULT 0)");

        //create message_blocking_word table
        db.execSQL("CREATE TABLE message_blocking_word(blocking_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,blocking_word TEXT,blocking_type INTEGER)");

        //create jit_offers table
        db.execSQL("CREATE TABLE jit_offers(jit_offer_id INTEGER,merchant_name TEXT,merchant_logo TEXT,jit_offer_title TEXT,shop_category TEXT,brand TEXT,brand_logo TEXT,jit_offer_image TEXT,jit_offer_details TEXT,jit_expiry_date TEXT,jit_expiry_time_in_ms TEXT,jit_expiry_time TEXT,jit_offer_received_date TEXT)");

    }

    /**
     * Must only run on a database built by an older createTables. offer_details from a fresh
     * createTables already has valid_date_manual, so replaying the version 2 step on it would fail
     * with a duplicate column. ALTER TABLE appends columns at the end, so upgraded tables order
     * columns differently from fresh ones. For example, merchant_master_id is second in a fresh
     * merchants table but follows the older columns in an upgraded one, so only reads by column
     * name see the same layout in both.
     */
    public void upgradeTables(SQLiteDatabase db,int oldVersion,int newVersion){

        // A version 1 database passes this test and every later one, running all six steps.
        if (oldVersion < 2) {
            //add valid_date_manual column to offer_details table
            db.execSQL("ALTER TABLE offer_details ADD COLUMN valid_date_manual INTEGER DEFAULT 0");
        }

        // Adds brand_logo to campaign and current_offers, both of which already carry it in
        // createTables.
        if (oldVersion < 3) {
            //add brand_logo column to campaign table
            db.execSQL("ALTER TABLE campaign ADD COLUMN brand_logo TEXT");

            //add brand_logo column to current_offers table
            db.execSQL("ALTER TABLE current_offers ADD COLUMN brand_logo TEXT");

        }

        // qr_campaign is created here without merchant_logo. The version 5 step adds it, so after
        // both steps the table matches the createTables definition except for column order.
        if (oldVersion < 4) {
           //create table message_blocking_word
            db.execSQL("CREATE TABLE message_blocking_word(blocking_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,blocking_word TEXT,blocking_type INTEGER)");

            //add camp_id column to offer_details table
            db.execSQL("ALTER TABLE offer_details ADD COLUMN camp_id INTEGER DEFAULT 0");

            //add camp_imge column to offer_details table
            db.execSQL("ALTER TABLE offer_details ADD COLUMN camp_imge TEXT");

            //add site_link column to campaign table
            db.execSQL("ALTER TABLE campaign ADD COLUMN site_link TEXT");

            //add T_C column to campaign table
            db.execSQL("ALTER TABLE campaign ADD COLUMN T_C TEXT");

            //create table qr_campaign
            db.execSQL("CREATE TABLE qr_campaign(camp_id INTEGER,category_id TEXT,merchant_code INTEGER,city_id INTEGER,branch_id INTEGER,merchant_name TEXT,shop_category TEXT,brand TEXT,brand_logo TEXT,camp_tile TEXT,camp_message TEXT,camp_amt TEXT,camp_mod TEXT,camp_cpn TEXT,camp_imge TEXT,camp_expiry_date TEXT,camp_received_date TEXT,camp_read_update INTEGER DEFAULT 0,store_visit INTEGER DEFAULT 0)");
        }

        // Relies on the qr_campaign created in the step above, which a version 4 database already
        // has.
        if (oldVersion < 5) {

            //add merchant_logo column to qr_campaign table
            db.execSQL("ALTER TABLE qr_campaign ADD COLUMN merchant_logo TEXT");

            //add merchant_logo column to current_offers table
            db.execSQL("ALTER TABLE current_offers ADD COLUMN merchant_logo TEXT");

        }


        // area is created with the same columns as in createTables, and the merchants and
        // offer_details columns added here are present from the start in a fresh install.
        if(oldVersion < 6){

            //create area table
            db.execSQL("CREATE TABLE area(branch_id INTEGER ,city_id INTEGER ,branch_name TEXT ,pincode TEXT ,branch_pincode TEXT)");

            //add merchant_master_id column to merchants table
            db.execSQL("ALTER TABLE merchants ADD COLUMN merchant_master_id INTEGER DEFAULT 0");

            //add favourite column to merchants table
            db.execSQL("ALTER TABLE merchants ADD COLUMN favourite TEXT");

            //add offer_like column to offer_details table
            db.execSQL("ALTER TABLE offer_details ADD COLUMN offer_like INTEGER DEFAULT 0");

            //add offer_dislike column to offer_details table
            db.execSQL("ALTER TABLE offer_details ADD COLUMN offer_dislike INTEGER DEFAULT 0");

        }

        // jit_offers and malls are created only here, so any database older than version 7 lacks
        // them until this step runs.
        if(oldVersion < 7){

            //create jit_offers table
            db.execSQL("CREATE TABLE jit_offers(jit_offer_id INTEGER,merchant_name TEXT,merchant_logo TEXT,jit_offer_title TEXT,shop_category TEXT,brand TEXT,brand_logo TEXT,jit_offer_image TEXT,jit_offer_details TEXT,jit_expiry_date TEXT,jit_expiry_time_in_ms TEXT,jit_expiry_time TEXT,jit_offer_received_date TEXT)");

            //create malls table
            db.execSQL("CREATE TABLE malls(mall_id INTEGER,city_id INTEGER,mall_name TEXT,address TEXT,fencing_meters INTEGER,latitude TEXT,longitude TEXT)");

        }

    }
}
