/*
 * Parses a server reply string into a gateway name, a version, a unique id and rows of string
 * arguments, with accessors for the first argument as string, int, long, boolean or Base64 bitmap.
 * An error reply shows a toast and throws ErrorneousResponseException with any ORA- code found. A
 * reply with neither marker leaves the object empty.
 */
package com.valnovo.mobileclient.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.brisazo.util.ToastHelper;
import com.valnovo.mobileclient.FieldWarriorApplication;
import com.valnovo.mobileclient.exceptions.ErrorneousResponseException;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * Class to encapsulate server response
 */
public class SocketResponse implements Serializable {

    /**
     * parse appends rows, so parsing twice into one object accumulates both replies.
     */
    private final List<List<String>> arguments = new LinkedList<>();

    private int version;

    private String gatewayName;

    private int uniqueId;

    private String operationContext;

    public SocketResponse() {
    }

    /**
     * If parse throws, the exception leaves the constructor before the operation context is set.
     */
    public SocketResponse(SocketRequest request, String s) {
        parse(s);
        setOperationContext(request.getOperationContext());
    }

    @SneakyThrows
    public void parse(String s) {
        if (s.contains("RESP-ERROR")) {
            ToastHelper.showToastStub(FieldWarriorApplication.getAppContext(), "Errorneous response");
            // (?s) lets .* span newlines, and the greedy leading .* makes the last ORA- code win:
            // "...ORA-00100...ORA-00200" yields 200.
            Matcher m = Pattern.compile("(?s)(?m).*ORA-(\\d+).*").matcher(s);
            Integer oraErrorCode = null;
            if (m.matches()) {
                oraErrorCode = Integer.parseInt(m.group(1));
            }
            throw new ErrorneousResponseException("Errorneous response: " + s, oraErrorCode);
        } else if (s.contains("'RESP'")) {
            // Fields split on "','": index 0 gateway, 1 version, 3 unique id, 4 row count, 5
            // values per row; index 2 is not read.
            String[] array = s.split("','");
            gatewayName = array[0];
            version = Integer.parseInt(array[1]);
            uniqueId = Integer.parseInt(array[3]);
            int responseCount = Integer.parseInt(array[4]);
            int argumentsCount = Integer.parseInt(array[5]);

            // Values are read row by row from index 6. With 2 rows of 3 values, indexes 6 to 11
            // are read; fewer fields make the array access throw.
            int curPos = 6;
            for (int i = 0; i < responseCount; i++) {
                arguments.add(new LinkedList<String>());
                for (int j = 0; j < argumentsCount; j++) {
                    arguments.get(i).add(array[curPos]);
                    curPos++;
                }
            }
        }
    }

    public void setOperationContext(String operationContext) {
        this.operationContext = operationContext;
    }

    public void updateFrom(SocketRequest socketRequest) {
        setOperationContext(socketRequest.getOperationContext());
    }

    public String getFirstArgument() {

        // Returns null for no rows or an empty first row.
        if (arguments.isEmpty() || arguments.iterator().next().isEmpty()) {
            return null;
        } else
            return arguments.iterator().next().iterator().next();
    }

    public Bitmap decodeBitmap() {
        final byte[] decodedByte = Base64.decode(getFirstArgument(), 0);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    /**
     * Any failure, including a missing row or value, gives null.
     */
    public String getFirstString() {
        try {
            return arguments.get(0).get(0);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Missing or non-numeric first values give 0, as getFirstLong does.
     */
    public int getFirstInt() {
        try {
            return Integer.parseInt(arguments.get(0).get(0));
        } catch (Exception ex) {
            return 0;
        }
    }

    public long getFirstLong() {
        try {
            return Long.parseLong(arguments.get(0).get(0));
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * True only when the first value parses to exactly 1; unparseable values count as 0.
     */
    public boolean isFirstTrue() {
        return getFirstLong() == 1;
    }

    public List<List<String>> getArguments() {
        return arguments;
    }


}
