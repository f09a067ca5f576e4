/*
 * Keeps a report block as one flat array: slot 0 holds the title, odd slots hold labels and even
 * slots above zero hold values. The private label and value helpers turn a cell number into its
 * slot, and the getters go through them while the setters write their fixed slots.
 */
package com.valnovo.mobileclient.model;

/**
 * One block of the inspection report: a title followed by up to seven label/value cells. The
 * constructor takes them flat: {title, firstLabel, firstValue, secondLabel, secondValue, ...}.
 * A cell the array does not reach reads as null.
 */
public class ReportRow {
    private final String[] cells;

    public ReportRow(String[] cells) {
        // Always fifteen slots, the title plus seven label/value pairs: a shorter input leaves the
        // tail null, and a longer one is cut at fifteen.
        this.cells = new String[15];
        System.arraycopy(cells, 0, this.cells, 0, Math.min(cells.length, this.cells.length));
    }

    /**
     * Cell n's label sits at 2n-1 and its value at 2n, so cell 3 reads slots 5 and 6, and cell 7
     * reaches slot 14, the last one.
     */
    private String label(int cell) {
        return cells[2 * cell - 1];
    }

    private String value(int cell) {
        return cells[2 * cell];
    }

    public String getTitle() {
        return cells[0];
    }

    public String getFirstLabel() {
        return label(1);
    }

    public String getFirstValue() {
        return value(1);
    }

    public void setFirstValue(String value) {
        cells[2] = value;
    }

    public String getSecondLabel() {
        return label(2);
    }

    public String getSecondValue() {
        return value(2);
    }

    public void setSecondValue(String value) {
        cells[4] = value;
    }

    public String getThirdLabel() {
        return label(3);
    }

    public String getThirdValue() {
        return value(3);
    }

    public String getFourthLabel() {
        return label(4);
    }

    public String getFourthValue() {
        return value(4);
    }

    public void setFourthValue(String value) {
        cells[8] = value;
    }

    public String getFifthLabel() {
        return label(5);
    }

    public String getFifthValue() {
        return value(5);
    }

    public void setFifthValue(String value) {
        cells[10] = value;
    }

    public String getSixthLabel() {
        return label(6);
    }

    public String getSixthValue() {
        return value(6);
    }

    public String getSeventhLabel() {
        return label(7);
    }

    public String getSeventhValue() {
        return value(7);
    }
}
