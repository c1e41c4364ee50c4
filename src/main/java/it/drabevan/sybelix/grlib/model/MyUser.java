package it.drabevan.sybelix.grlib.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A signed-in user, as answered by the sign-in service (username, email, first_name, last_name,
 * or error) plus the password that was sent. The same JSON is stored in the preferences.
 */
public class MyUser implements Serializable {

    private String username, password, email, firstName, lastName, error;

    // never null: an unreadable text gives a user with an error
    public static MyUser forgeFromJSON(String json) {
        MyUser usr = new MyUser();
        try {
            JSONObject j = new JSONObject(json);
            usr.username = j.optString("username", null);
            usr.password = j.optString("password", null);
            usr.email = j.optString("email", "");
            usr.firstName = j.optString("first_name", "");
            usr.lastName = j.optString("last_name", "");
            usr.error = j.optString("error", null);
        } catch (Exception e) {
            usr.error = "COMM";
        }
        return usr;
    }

    public boolean isValid() {
        return error == null && username != null && !username.isEmpty();
    }

    public String toJsonPref() {
        try {
            return new JSONObject().put("username", username).put("password", password).put("email", email)
                    .put("first_name", firstName).put("last_name", lastName).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getError() {
        return error;
    }
}
