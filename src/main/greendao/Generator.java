/*
 * Builds a greenDAO schema, version 1, with seven entities and generates Java sources into the
 * directory given as the first argument. Each entity is declared by adding typed properties.
 * primaryKey or addIdProperty sets the key, and notNull makes the column required. UserFeed's key
 * is also the foreign key of its to-one Feed. HomeworkText's homeworkId backs Homework's to-many
 * "texts" list. Settings and Homework stay in the schema, so their DAOs and tables are still
 * generated, but their entity classes are not.
 */
import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Property;
import de.greenrobot.daogenerator.Schema;

import java.io.File;

/**
 * The app's greenDAO schema, run at build time: it writes the DAOs (com.d6.lib.daos) and the plain
 * entities (com.d6.lib.models) into the folder named by the first argument. Settings and Homework
 * carry methods of their own and are written by hand in src/main/java.
 */
public class Generator {
    public static void main(String[] args) throws Exception {
        // DaoGenerator writes only into a folder that already exists, so it and its parents are
        // created first; with no argument, args[0] throws before anything is written.
        new File(args[0]).mkdirs();
        // The 1 becomes the schema version that the generated DaoMaster reports for the database.
        Schema schema = new Schema(1, "com.d6.lib.models");
        schema.setDefaultJavaPackageDao("com.d6.lib.daos");

        // id 0 holds the app's global settings, any other id the settings of that feed
        Entity settings = schema.addEntity("Settings");
        settings.addIdProperty();
        settings.addLongProperty("identifier").notNull();
        settings.addLongProperty("version").notNull();
        settings.addStringProperty("appName");
        settings.addStringProperty("appUrl");
        settings.addStringProperty("color");
        settings.addStringProperty("defaultLang");
        settings.addStringProperty("defaultLandingScreen");
        settings.addBooleanProperty("adsEnabled").notNull();
        settings.addBooleanProperty("clientsEnabled").notNull();
        settings.addByteArrayProperty("logo");
        // Only the entity class is skipped, so the hand-written Settings must keep exactly these
        // property names and types for SettingsDao to compile against it.
        settings.setSkipGeneration(true);

        Entity strings = schema.addEntity("Strings");
        strings.addIdProperty();
        strings.addStringProperty("key").notNull();
        strings.addLongProperty("feedId").notNull();
        strings.addStringProperty("language").notNull();
        strings.addStringProperty("value");

        Entity feed = schema.addEntity("Feed");
        // Feed is keyed by the server's identifier rather than a local autoincrement id.
        feed.addLongProperty("identifier").primaryKey();
        feed.addStringProperty("title");
        feed.addStringProperty("imageURL");
        feed.addBooleanProperty("secure").notNull();
        feed.implementsSerializable();

        Entity userFeed = schema.addEntity("UserFeed");
        // One identifier column is both UserFeed's primary key and the key of its to-one Feed, so
        // a followed feed and its Feed row share an id; FeedActivity relies on this when it loads
        // a UserFeed with feed.getIdentifier().
        Property feedId = userFeed.addLongProperty("identifier").primaryKey().getProperty();
        userFeed.addStringProperty("uuid");
        userFeed.addLongProperty("serial");
        userFeed.addBooleanProperty("synced");
        userFeed.addBooleanProperty("active");
        userFeed.addToOne(feed, feedId);
        userFeed.implementsSerializable();

        Entity feedItem = schema.addEntity("FeedItem");
        feedItem.addLongProperty("identifier").primaryKey();
        // A plain required column; no relation to UserFeed is declared for it.
        feedItem.addLongProperty("userFeedId").notNull();
        feedItem.addStringProperty("type").notNull();
        feedItem.addStringProperty("title");
        feedItem.addStringProperty("body");
        feedItem.addDateProperty("date");
        feedItem.addBooleanProperty("read").notNull();

        // a homework's texts in languages other than its own
        Entity homeworkText = schema.addEntity("HomeworkText");
        homeworkText.addIdProperty();
        // The Property is kept so that it can become the join column of Homework's to-many list
        // below.
        Property homeworkId = homeworkText.addLongProperty("homeworkId").notNull().getProperty();
        homeworkText.addStringProperty("language");
        homeworkText.addStringProperty("title");
        homeworkText.addStringProperty("body");
        homeworkText.implementsSerializable();

        Entity homework = schema.addEntity("Homework");
        homework.addLongProperty("identifier").primaryKey();
        homework.addStringProperty("title");
        homework.addStringProperty("body");
        homework.addDateProperty("date");
        homework.addStringProperty("url");
        // Gives Homework a getTexts() list of the HomeworkText rows whose homeworkId equals the
        // homework's identifier.
        homework.addToMany(homeworkText, homeworkId).setName("texts");
        homework.setSkipGeneration(true);

        // Writes the DAOs, DaoMaster, DaoSession and every entity class not marked as skipped.
        new DaoGenerator().generateAll(schema, args[0]);
    }
}
