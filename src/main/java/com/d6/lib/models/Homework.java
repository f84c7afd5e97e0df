package com.d6.lib.models;

import com.d6.lib.daos.DaoSession;
import com.d6.lib.utils.Lang;

import java.util.Date;
import java.util.List;

/**
 * A homework item, mapped to table HOMEWORK (greenDAO skips generating this class). identifier is
 * its FeedItem's identifier; title and body are in the item's own language, texts holds the others.
 */
public class Homework implements java.io.Serializable {

    private Long identifier;
    private String title;
    private String body;
    private Date date;
    private String url;

    private transient DaoSession daoSession;
    private transient List<HomeworkText> texts;

    public Homework(Long identifier, String title, String body, Date date, String url) {
        this.identifier = identifier;
        this.title = title;
        this.body = body;
        this.date = date;
        this.url = url;
    }

    /** called by greenDAO when loaded, and after the item travelled in an Intent. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public List<HomeworkText> getTexts() {
        if (texts == null) {
            texts = daoSession.getHomeworkTextDao()._queryHomework_Texts(identifier);
        }
        return texts;
    }

    /**
     * The text in the language of the user's choice when the item has it, else in its own.
     */
    private HomeworkText getText(int languageChoice) {
        for (HomeworkText text : getTexts()) {
            if (text.getLanguage().equals(Lang.encodeLang(languageChoice))) {
                return text;
            }
        }
        return null;
    }

    public String getDefaultTitle(int languageChoice) {
        HomeworkText text = getText(languageChoice);
        return text == null ? title : text.getTitle();
    }

    public String getDefaultBody(int languageChoice) {
        HomeworkText text = getText(languageChoice);
        return text == null ? body : text.getBody();
    }

    public Long getIdentifier() { return identifier; }
    public void setIdentifier(Long identifier) { this.identifier = identifier; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
