/*
 * Stores one text message as a Sugar ORM record. It can be built from a parsed value list, of
 * which only the second entry is kept. getAll reads every stored row back and returns an empty
 * list instead of throwing when the query raises SQLException.
 */
package com.valnovo.mobileclient.domain;

import android.database.SQLException;

import com.orm.SugarRecord;
import com.orm.query.Select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CannedMessage extends SugarRecord implements Serializable {

    private static final long serialVersionUID = 8847714222961196074L;
    private String cannedMessage;

    /**
     * Only index 1 is read and index 0 is ignored; a list with fewer than two entries throws
     * IndexOutOfBoundsException.
     */
    public CannedMessage(List<String> values) {
        cannedMessage = values.get(1);
    }

    public CannedMessage() {

    }

    @Override
    public Long getId() {
        return super.getId();
    }

    @Override
    public void setId(Long id) {
        super.setId(id);
    }

    /**
     * A database error is printed and swallowed, so callers get an empty list for both "no rows"
     * and "query failed".
     */
    public static List<CannedMessage> getAll(){
        try {
            return Select.from(CannedMessage.class).list();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public String getCannedMessage() {
        return cannedMessage;
    }

    public void setCannedMessage(String cannedMessage) {
        this.cannedMessage = cannedMessage;
    }

}
