/*
 * Fetches the promotion list as text with a single GET to getdata.php under
 * AdsManager.serverAddress() and returns the body. It returns null on any failure or non-success
 * status. It is called from AdsManager's background task, so its blocking network calls stay off
 * the UI thread.
 */
package aman.droidshift.com.giftadslibrary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class JsonDownloader {
    private HttpURLConnection connection=null;
    public String download(){
        try {
            URL url=new URL(AdsManager.serverAddress()+"getdata.php");
            connection=(HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-length","0");
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            // Both timeouts are 1000*60 = 60,000 ms, or one minute.
            connection.setConnectTimeout(1000*60);
            connection.setReadTimeout(1000*60);
            connection.connect();
            int status=connection.getResponseCode();
            // Only 200 and 201 count as success; any other status falls through to return null.
            if (status==HttpURLConnection.HTTP_OK || status==HttpURLConnection.HTTP_CREATED){
                BufferedReader br=new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder sb=new StringBuilder();
                String line;
                while ((line=br.readLine())!=null){
                    // readLine strips line endings, so each one is put back as a newline.
                    sb.append(line+"\n");
                }
                br.close();
                return sb.toString();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // The finally block disconnects the connection even after the body has been returned.
            if (connection!=null){
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
