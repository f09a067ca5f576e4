/*
 * Holds one check's outcome: whether the number matched, and the state's rule text as its
 * description.
 */
package com.brisazo.licenseChecker.Model;

public class LicenseCheckResult {
    private boolean result;
    private String description;

    /**
     * Reports a match with a null description; the checker itself uses the two-argument form.
     */
    public LicenseCheckResult(){
        this.result =true;
    }

    public LicenseCheckResult(String rules, boolean result){
        this.description = rules;
        this.result = result;
    }

    public String getDescription(){
        return this.description;
    }

    public boolean getResult(){
        return this.result;
    }

    @Override
    public String toString() {
        return "ResultOfSearch{" +
                "description='" + description + '\'' +
                ", result=" + result +
                '}';
    }
}
