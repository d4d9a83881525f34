package dev.soldetix.heaveneyes.discord;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * One Discord embed. Parts that were never set are left out of the JSON, and so is a null icon.
 */
public class DiscordEmbed {
    private String authorName;
    private String authorIconUrl;
    private String title;
    private Integer color;
    private Instant timestamp;
    private String footerText;
    private String footerIconUrl;
    private String thumbnailUrl;
    private final List<Field> fields = new ArrayList<>();

    public void setAuthor(String name, String iconUrl) {
        this.authorName = name;
        this.authorIconUrl = iconUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setTimestamp(Instant timestamp) {
        this.timestamp = timestamp;
    }

    public void setFooter(String text, String iconUrl) {
        this.footerText = text;
        this.footerIconUrl = iconUrl;
    }

    public void setThumbnail(String url) {
        this.thumbnailUrl = url;
    }

    /**
     * Fields keep the order in which they were added.
     */
    public void addField(String name, String value, boolean inline) {
        fields.add(new Field(name, value, inline));
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();

        if (authorName != null) {
            JsonObject author = new JsonObject();
            author.addProperty("name", authorName);
            if (authorIconUrl != null) author.addProperty("icon_url", authorIconUrl);
            json.add("author", author);
        }
        if (title != null) json.addProperty("title", title);
        if (color != null) json.addProperty("color", color);
        // Instant.toString gives ISO-8601 UTC, e.g. "2024-06-01T12:00:00Z", which Discord accepts.
        if (timestamp != null) json.addProperty("timestamp", timestamp.toString());
        if (footerText != null) {
            JsonObject footer = new JsonObject();
            footer.addProperty("text", footerText);
            if (footerIconUrl != null) footer.addProperty("icon_url", footerIconUrl);
            json.add("footer", footer);
        }
        if (thumbnailUrl != null) {
            JsonObject thumbnail = new JsonObject();
            thumbnail.addProperty("url", thumbnailUrl);
            json.add("thumbnail", thumbnail);
        }
        if (!fields.isEmpty()) {
            JsonArray array = new JsonArray();
            for (Field field : fields) {
                JsonObject obj = new JsonObject();
                obj.addProperty("name", field.name);
                obj.addProperty("value", field.value);
                obj.addProperty("inline", field.inline);
                array.add(obj);
            }
            json.add("fields", array);
        }

        return json;
    }

    private static class Field {
        final String name;
        final String value;
        final boolean inline;

        Field(String name, String value, boolean inline) {
            this.name = name;
            this.value = value;
            this.inline = inline;
        }
    }
}
