/*
 * Asks a profile endpoint who owns a name and reduces the reply to one of four statuses by
 * comparing the returned id with the caller's UUID. The base URL comes from the system property on
 * each call, so a change to it applies to the next check.
 */
package com.quatelix.crackguard;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.UUID;

import com.google.gson.JsonParser;

/** Asks Mojang's profile API, or the system property crackguard.mojang-url, who owns a name. */
public class MojangLookup {

    public enum Status {
        MATCH,
        OTHER_OWNER,
        NO_ACCOUNT,
        FAILED
    }

    private final HttpClient client = HttpClient.newHttpClient();

    /** Blocks for up to five seconds; a failed look-up answers FAILED and throws nothing. */
    public Status check(String name, UUID uuid) {
        String url = System.getProperty("crackguard.mojang-url", "https://api.mojang.com/users/profiles/minecraft/");
        try {
            HttpResponse<String> response = client.send(
                    HttpRequest.newBuilder(URI.create(url + name)).timeout(Duration.ofSeconds(5)).build(),
                    HttpResponse.BodyHandlers.ofString());
            int code = response.statusCode();
            // A 404 or 204 means no profile exists for the name; any code other than 200 gives
            // FAILED rather than a verdict.
            if (code == 404 || code == 204) return Status.NO_ACCOUNT;
            if (code != 200) return Status.FAILED;
            String id = JsonParser.parseString(response.body()).getAsJsonObject().get("id").getAsString();
            // Ids come back without dashes, so the UUID is compared in undashed form and without
            // regard to case.
            return id.equalsIgnoreCase(uuid.toString().replace("-", "")) ? Status.MATCH : Status.OTHER_OWNER;
        } catch (Exception e) {
            return Status.FAILED;
        }
    }
}
