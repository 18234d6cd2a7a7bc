/*
 * Retrofit interface with four POST endpoints for account signup, sign-in, attribute updates and
 * password reset, plus the request and response classes that go with them. Every call sends an
 * x-api-key header and a JSON body that Gson builds from the final fields of a request object. The
 * JSON keys come from SerializedName or the field name. Gson fills the responses, and each one
 * counts as a success unless its status is exactly "failed". updateUser also needs an
 * Authorization header, which UpdateUserRequest.authorizationHeader builds from an access token
 * such as the one in a UserResponse.
 */
package com.quavaren.registration;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface AptivadaService {

    @POST("signup")
    Call<UserResponse> signUp(@Header("x-api-key") String apiKey, @Body NewUserRequest body);

    /**
     * Sign-in posts to the OAuth token path but decodes into the same UserResponse as signup, so
     * accessToken, user, status and message are read the same way for both.
     */
    @POST("oauth/token")
    Call<UserResponse> signIn(@Header("x-api-key") String apiKey, @Body UserCredentials credentials);

    @POST("userupdate")
    Call<UpdateUserResponse> updateUser(@Header("x-api-key") String apiKey, @Header("Authorization") String token, @Body UpdateUserRequest body);

    @POST("password_reset")
    Call<ResetPasswordResponse> resetPassword(@Header("x-api-key") String apiKey, @Body ResetPasswordRequest body);

    class NewUserRequest {
        @SerializedName("client_id")
        private final String clientId;

        private final NewUser user;

        NewUserRequest(String clientId, NewUser user) {
            this.clientId = clientId;
            this.user = user;
        }
    }

    class NewUser {
        @SerializedName("first_name")
        private final String firstName;

        @SerializedName("last_name")
        private final String lastName;

        private final String email;
        private final String password;
        private final String city;
        private final String state;
        private final String zip;
        private final String address;
        @SerializedName("address_2")
        private final String address2;

        private final String birthday;
        private final String gender;
        private final Map<String, String> attributes;

        /**
         * Only zip comes from the caller; city, state, address and address_2 are always sent as
         * empty strings. Gender is sent as a letter: true gives "F" and false gives "M".
         */
        public NewUser(String firstName, String lastName, String email, String password, String zip, String birthday, boolean female, Map<String, String> attributes) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.password = password;
            this.city = "";
            this.state = "";
            this.zip = zip;
            this.address = "";
            this.address2 = "";
            this.birthday = birthday;
            this.gender = female ? "F" : "M";
            this.attributes = attributes;
        }
    }

    class UserCredentials {
        @SerializedName("client_id")
        private final String clientId;
        private final String username;
        private final String password;

        public UserCredentials(String clientId, String email, String password) {
            this.clientId = clientId;
            // The email argument goes out under the JSON key "username".
            this.username = email;
            this.password = password;
        }
    }

    class UserResponse {
        @SerializedName("access_token")
        private String accessToken;

        private User user;
        private String status;
        private String message;

        public User getUser() {
            return user;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getMessage() {
            return message;
        }

        /**
         * A status of null (absent in the JSON) or any value other than "failed" is treated as
         * success.
         */
        public boolean isSuccess() {
            return !"failed".equals(status);
        }
    }

    class User {
        private String email;

        public String getEmail() {
            return email;
        }
    }

    class UpdateUserRequest {
        @SerializedName("client_id")
        private final String clientId;

        private final Map<String, String> profile;
        private final Map<String, String> attributes;

        /**
         * For example, token "abc" yields "Bearer abc", the value passed as updateUser's
         * Authorization header.
         */
        static String authorizationHeader(String token) {
            return "Bearer " + token;
        }

        UpdateUserRequest(String clientId, Map<String, String> attributes) {
            this.clientId = clientId;
            // Using an empty map rather than null makes Gson write "profile": {}, because Gson
            // leaves out null fields by default.
            profile = Collections.emptyMap();
            this.attributes = attributes;
        }
    }

    class UpdateUserResponse {
        private String status;
        private String message;

        public String getMessage() {
            return message;
        }

        public boolean isSuccess() {
            return !"failed".equals(status);
        }
    }

    class ResetPasswordRequest {
        @SerializedName("client_id")
        private final String clientId;

        @SerializedName("username")
        private final String email;

        /**
         * Unlike the other request constructors, this one takes email first and clientId second,
         * so callers must pass the arguments in this order.
         */
        ResetPasswordRequest(String email, String clientId) {
            this.email = email;
            this.clientId = clientId;
        }
    }

    class ResetPasswordResponse {
        private String status;
        private String message;

        public boolean isSuccess() {
            return !"failed".equals(status);
        }

        public String getMessage() {
            return message;
        }
    }
}
