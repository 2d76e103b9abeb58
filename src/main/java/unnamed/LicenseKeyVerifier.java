package unnamed;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class LicenseKeyVerifier {

    /**
     * Static method to verify the license key by sending a POST request with encoded parameters.
     *
     * @param licenseKey The license key to be verified.
     * @return the integer returned by the server, or -1 if an error occurred
     */
    public static int verifyLicense(String licenseKey) {
        // Every failure (network, HTTP status other than 200, unparsable body) ends in -1, so this
        // method never throws.
        try {
            // Target website
            URL url = new URL("https://upgrader.example/upgrader/verify_license.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Prepare the POST parameters with URL encoding
            String postParameters = "license_key=" + URLEncoder.encode(licenseKey, StandardCharsets.UTF_8);

            // Enable output and send POST data
            connection.setDoOutput(true);
            // writeBytes keeps only the low byte of each char. That loses nothing here because
            // URLEncoder output is plain ASCII.
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(postParameters);
            outputStream.flush();
            outputStream.close();

            // Check response code and read the response
            if (connection.getResponseCode() == 200) {
                // The body is read with the platform default charset. Lines are trimmed and joined
                // with no separator, so "12\n3" parses as 123.
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuilder content = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine.trim());
                }
                in.close();

                // Return the integer value of the response
                return Integer.parseInt(content.toString());
            } else {
                // getErrorStream returns null when the server sent no error body. The resulting
                // exception also falls through to the catch and still yields -1.
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                String inputLine;
                StringBuilder content = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine.trim());
                }
                in.close();
                System.out.println("Error in verifying license: " + content);
                return -1; // Return -1 to indicate an error
            }
        } catch (Exception e) {
            System.err.println("Failed to verify license: " + e.getMessage());
            e.printStackTrace();
            return -1; // Return -1 to indicate an error occurred
        }
    }
}
