/*
 * The platform-independent side: each game event is posted as JSON to the dashboard, under the
 * path of its kind. The post is asynchronous, so neither the server thread nor the chat thread
 * waits; a failure goes to onError once, and is not retried.
 */
package eu.mc.sync.logic;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.function.Consumer;

public final class McSyncCommon {

    private final HttpClient client = HttpClient.newHttpClient();
    private final Gson gson = new Gson();
    private final URI dashboard;
    private final Consumer<String> onError;

    public McSyncCommon(URI dashboard, Consumer<String> onError) {
        this.dashboard = dashboard;
        this.onError = onError;
    }

    public void onChat(ChatEvent event) {
        post("chat", event);
    }

    public void onDeath(PlayerDeathEvent event) {
        post("death", event);
    }

    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        post("advancement", event);
    }

    private void post(String kind, Object event) {
        HttpRequest request = HttpRequest.newBuilder(dashboard.resolve(kind))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(event)))
                .build();
        client.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> {
            if (error != null) {
                onError.accept("Could not send the " + kind + " event to the dashboard: " + error);
            } else if (response.statusCode() / 100 != 2) {
                onError.accept("The dashboard refused the " + kind + " event: HTTP " + response.statusCode());
            }
        });
    }
}
