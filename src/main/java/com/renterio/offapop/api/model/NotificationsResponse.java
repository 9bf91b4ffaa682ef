/*
 * Gson target for the notifications reply: a status code and a list of Notification entries, each
 * with an id, title, description, image and contest string.
 */
package com.renterio.offapop.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotificationsResponse {

    @SerializedName("status")
    public Integer status;

    @SerializedName("notifications")
    public List<Notification> notifications = null;

    public class Notification {
        @SerializedName("notification_id")
        public Integer notificationId;

        @SerializedName("title")
        public String title;

        @SerializedName("description")
        public String description;

        @SerializedName("image")
        public String image;

        /**
         * contest is a string here, matching the type of the contest form field that login sends.
         */
        @SerializedName("contest")
        public String contest;
    }
}
