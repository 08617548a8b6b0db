package com.dalnolor.kpsbcontrolpanel.validator.types;

/**
 * The web service's verdict on a URL, with the licence days it reported. Equal results have the
 * same verdict.
 */
public class ValidationResult {

    public static final ValidationResult allow = new ValidationResult(true, null);
    public static final ValidationResult deny = new ValidationResult(false, null);

    private final boolean allowed;
    private final License license;

    public ValidationResult(boolean allowed, License license) {
        this.allowed = allowed;
        this.license = license;
    }

    public License getLicense() {
        return license;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValidationResult && ((ValidationResult) o).allowed == allowed;
    }

    @Override
    public int hashCode() {
        return allowed ? 1 : 0;
    }
}
