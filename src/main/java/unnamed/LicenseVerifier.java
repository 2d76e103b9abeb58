/*
 * Checks a binary license file against an embedded public key and stores the signature result, the
 * expiry state and four fields from the license in public fields. verify returns true only when
 * the signature checks out and the license has not expired. Any exception while reading the file
 * or its fields prints a message and ends the process, so the fields hold license data only after
 * verify has returned.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Base64;

import javax0.license3j.License;
import javax0.license3j.crypto.LicenseKeyPair;
import javax0.license3j.io.IOFormat;
import javax0.license3j.io.LicenseReader;
import lombok.SneakyThrows;

public class LicenseVerifier {

    /**
     * SimpleDateFormat is not thread-safe, and this single instance is shared by every
     * LicenseVerifier.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public String product = null;
    public String customer = null;
    public String mode = null;
    public String expiryDate = null;

    public boolean valid = false;
    public boolean expired = false;

    @SneakyThrows
    public boolean verify(String licenseLocation) {
        // public key in Base64 form
        final var pub = "UlNBL0VDQi9QS0NTMVBhZGRpbmcAMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkHWv435pZBbIvDxk8v0XoNsF8vjmPw0t98VwSvfkijvjDsUxlheVeRv6AE1kZoRcvz2o1Gv2Hz3c8I933oL6sITMT1njrQYxxgU1XK9L68JlwIWdZtx0cpzUxSGar28shWBqWvIK1a/cUHhPa9eXOrYcVt0lyUP2Pev8fEw4McwMnbx1V2E7P6t/mpj6f6JqUrng4HxPYZpiyUJ1r0iFNgx7zvnpD1pIC4SdV3TE4wrTSx65y71VzqEbCJlzc+g6fzNf8A/sM/m7ki0hDgl9gWx+rSPMNeNWeH2rXH++BBYarxohaSX6s7W8bNr6Xkc2lmVrGo2NM3uEzU/YmH+gDQIDAQAB";

        // ingest public part.
        final var keyPair = LicenseKeyPair.Create.from(Base64.getDecoder().decode(pub), 1); // 1 marks the key as public

        // read and verify a license
        try (var reader = new LicenseReader(licenseLocation)) {
            // Any exception from this read or from the field lookups below is caught by the
            // handler that ends the process.
            License license = reader.read(IOFormat.BINARY);
            valid = license.isOK(keyPair.getPair().getPublic());
            expired = license.isExpired();
            product = license.get("product").getString();
            customer = license.get("customer").getString();
            mode = license.get("mode").getString();
            expiryDate = dateFormat.format(license.get("expiryDate").getDate());
        } catch (Exception e) {
            System.err.println("Error in verifying license: " + e.getMessage());
            System.exit(1);
        }
        // Both conditions are needed: a correctly signed but expired license returns false, and so
        // does an unexpired one whose signature fails.
        return valid && !expired;
    }
}
