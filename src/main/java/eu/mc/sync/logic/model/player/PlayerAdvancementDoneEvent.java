/*
 * An advancement as the dashboard gets it: the player's name and the advancement's key, then the
 * display details, each null when unknown.
 */
package eu.mc.sync.logic.model.player;

/**
 * Has no getters: McSyncCommon turns it into JSON with Gson, which reads the private fields
 * directly and by default leaves out each field that is null, so an advancement with a plain-text
 * description sends no descriptionKey at all.
 */
public final class PlayerAdvancementDoneEvent {

    private final String player;
    private final String key;
    private final String title;
    private final String titleKey;
    private final String description;
    private final String descriptionKey;
    private final String icon;
    private final String frame;

    /**
     * Copies the builder's values once, so later setter calls on the same builder do not change an
     * event already built.
     */
    private PlayerAdvancementDoneEvent(Builder builder) {
        this.player = builder.player;
        this.key = builder.key;
        this.title = builder.title;
        this.titleKey = builder.titleKey;
        this.description = builder.description;
        this.descriptionKey = builder.descriptionKey;
        this.icon = builder.icon;
        this.frame = builder.frame;
    }

    /**
     * Player and key are the only values fixed at the start; every display detail stays null
     * unless its setter is called.
     */
    public static Builder builder(String player, String key) {
        return new Builder(player, key);
    }

    /**
     * Each setter overwrites its field and returns this builder, so calls chain and a repeated
     * call keeps the last value.
     */
    public static final class Builder {

        private final String player;
        private final String key;
        private String title;
        private String titleKey;
        private String description;
        private String descriptionKey;
        private String icon;
        private String frame;

        private Builder(String player, String key) {
            this.player = player;
            this.key = key;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder titleKey(String titleKey) {
            this.titleKey = titleKey;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder descriptionKey(String descriptionKey) {
            this.descriptionKey = descriptionKey;
            return this;
        }

        public Builder icon(String icon) {
            this.icon = icon;
            return this;
        }

        public Builder frame(String frame) {
            this.frame = frame;
            return this;
        }

        public PlayerAdvancementDoneEvent build() {
            return new PlayerAdvancementDoneEvent(this);
        }
    }
}
