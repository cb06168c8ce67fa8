/*
 * Records save events and uploads them to a remote usage service, but only while the user has
 * opted in, the stored consent matches CONSENT and no deletion is pending. All of this state lives
 * in SharedPreferences: a random bearer token, the device id assigned by the server, and a JSON
 * event queue. User choices arrive through action and save events through report. Registration,
 * uploads in flush and remote deletion all run in submission order on one background thread, and
 * each outcome is pushed to the callback as a state snapshot. close stops any further scheduling.
 */
package com.yu.rain;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class UsageReporter {
    static final String CONSENT = "2026-10-20-v1";
    /**
     * When non-null, the Transport is used instead of HTTP. It receives the endpoint suffix
     * ("register", "events" or "delete"), the bearer token and the body, and it must either return
     * the parsed reply or throw, so that callers treat that step as failed.
     */
    interface Transport { JSONObject send(String path,String token,JSONObject body) throws Exception; }
    private final SharedPreferences prefs;
    private final ExecutorService network=Executors.newSingleThreadExecutor();
    private final Consumer<JSONObject> callback; private final Transport transport;
    // epoch is bumped on every user action so stale background registrations are discarded
    private volatile boolean closed; private long epoch;
    /**
     * Work submitted after close, or rejected because shutdownNow has already run, is dropped
     * silently, so callers never see an exception from scheduling.
     */
    private void schedule(Runnable work){if(closed)return;try{network.execute(work);}catch(RejectedExecutionException ignored){}}
    UsageReporter(SharedPreferences prefs,Consumer<JSONObject> callback){this(prefs,callback,null);}
    /**
     * Because resume runs from the constructor, a pending deletion or queued uploads left over
     * from an earlier run are retried as soon as the object is built.
     */
    UsageReporter(SharedPreferences prefs,Consumer<JSONObject> callback,Transport transport){this.prefs=prefs;this.callback=callback;this.transport=transport;resume();}
    /**
     * Returns an empty string unless reporting is enabled, so report and flush can compare against
     * it to notice that the user disabled reporting or asked for deletion in the meantime.
     */
    synchronized String capture(){return enabled()?prefs.getString("usage-token",""):"";}
    /**
     * All three conditions must hold, so changing CONSENT switches reporting off until the user
     * enables it again.
     */
    private boolean enabled(){return prefs.getString("usage-decision","unset").equals("on")&&prefs.getString("usage-consent","").equals(CONSENT)&&!prefs.getBoolean("usage-delete",false);}
    synchronized JSONObject state(String message){JSONObject o=new JSONObject();try{o.put("decision",prefs.getString("usage-decision","unset")).put("enabled",enabled()).put("deviceId",prefs.getString("usage-id","")).put("hasCredential",!prefs.getString("usage-token","").isEmpty()).put("pendingDelete",prefs.getBoolean("usage-delete",false)).put("message",message);}catch(Exception ignored){}return o;}
    void action(String kind){if(closed)return;long ticket;synchronized(this){ticket=++epoch;}
        // Disabling keeps the token and device id but empties the queue, so events queued earlier
        // are never sent.
        if(kind.equals("disable")||kind.equals("decline")){synchronized(this){prefs.edit().putString("usage-decision","off").putString("usage-queue","[]").apply();}callback.accept(state("已关闭记录，后续保存不再上报。"));return;}
        // The delete flag is persisted before the network call, so it survives a restart. resume
        // then retries delete, and enable is refused until delete succeeds and clears the flag.
        if(kind.equals("delete")){synchronized(this){prefs.edit().putString("usage-decision","off").putBoolean("usage-delete",true).putString("usage-queue","[]").apply();}callback.accept(state("正在删除已上传记录…"));schedule(this::delete);return;}
        if(!kind.equals("enable"))return;if(prefs.getBoolean("usage-delete",false)){callback.accept(state("请先联网完成删除，再重新开启。"));return;}
        // These checks run under the lock, so a disable or delete that landed before the task
        // started makes it return. A missing token is created from 32 random bytes printed as 64
        // hex characters and is saved before registering, so a failed attempt is retried with the
        // same token.
        schedule(()->{try{String token;synchronized(this){if(closed||ticket!=epoch||prefs.getBoolean("usage-delete",false))return;token=prefs.getString("usage-token","");if(token.isEmpty()){byte[] b=new byte[32];new SecureRandom().nextBytes(b);StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format(Locale.ROOT,"%02x",x&255));token=s.toString();prefs.edit().putString("usage-token",token).apply();}}
            // The ticket and the delete flag are checked again after the request, because the user
            // may have acted while it was in flight. Only then are the decision and consent stored
            // and the queue flushed. A reply without deviceId throws and is reported as a failure.
            JSONObject r=request("register",token,new JSONObject().put("accepted",true).put("consentVersion",CONSENT));synchronized(this){if(ticket!=epoch||prefs.getBoolean("usage-delete",false))return;prefs.edit().putString("usage-id",r.getString("deviceId")).putString("usage-consent",CONSENT).putString("usage-decision","on").apply();}callback.accept(state("已开启作品保存记录。"));flush();}catch(Exception e){callback.accept(state("暂时无法开启记录，请联网后重试，或暂不开启继续使用。"));}});}
    // queues a save event, keeping at most the 50 newest entries
    void report(String token,JSONObject item,String kind,int saved,int requested){if(closed||token.isEmpty()||requested<1||requested>100)return;
        // Events are dropped when the caller's token no longer equals the enabled token or when
        // the source is not https. Status example: 3 of 3 saved gives native_saved, 1 of 3 gives
        // native_partial and 0 gives native_failed. With 50 entries already queued, the copy loop
        // keeps indices 1 to 49 and then appends the new event, leaving 50.
        synchronized(this){if(!token.equals(capture()))return;try{String url=item.optString("source");if(!url.startsWith("https://"))return;JSONObject e=new JSONObject().put("eventId",UUID.randomUUID().toString()).put("title",item.optString("title","未命名作品").substring(0,Math.min(item.optString("title","未命名作品").length(),300))).put("source",url).put("kind",kind).put("savedCount",saved).put("requestedCount",requested).put("status",saved==requested?"native_saved":saved>0?"native_partial":"native_failed").put("happenedAt",System.currentTimeMillis());JSONArray old=new JSONArray(prefs.getString("usage-queue","[]"));JSONArray next=new JSONArray();for(int i=Math.max(0,old.length()-49);i<old.length();i++)next.put(old.get(i));next.put(e);prefs.edit().putString("usage-queue",next.toString()).apply();}catch(Exception ignored){}}schedule(this::flush);}
    void resume(){schedule(()->{if(prefs.getBoolean("usage-delete",false))delete();else flush();});}
    /**
     * Local state is wiped only after the server delete succeeds, or straight away when no token
     * exists. On failure the delete flag stays set so that resume retries it.
     */
    private void delete(){if(closed)return;String token=prefs.getString("usage-token","");try{if(!token.isEmpty())request("delete",token,new JSONObject());synchronized(this){prefs.edit().remove("usage-token").remove("usage-id").remove("usage-consent").putBoolean("usage-delete",false).putString("usage-queue","[]").apply();}callback.accept(state("已删除记录并关闭上报。"));}catch(Exception e){callback.accept(state("删除尚未完成，请联网后重试。后续记录已关闭。"));}}
    // sends queued events one by one; events older than 30 days are dropped without sending
    private void flush(){for(int i=0;i<50&&!closed;i++){String token;JSONObject e;synchronized(this){token=capture();if(token.isEmpty())return;try{JSONArray q=new JSONArray(prefs.getString("usage-queue","[]"));if(q.length()==0)return;e=q.getJSONObject(0);}catch(Exception x){return;}}try{if(e.optLong("happenedAt")>System.currentTimeMillis()-30L*24*60*60*1000)request("events",token,e);}catch(Exception x){return;}synchronized(this){if(!token.equals(capture()))return;try{JSONArray old=new JSONArray(prefs.getString("usage-queue","[]"));JSONArray next=new JSONArray();for(int j=0;j<old.length();j++)if(!old.getJSONObject(j).optString("eventId").equals(e.optString("eventId")))next.put(old.get(j));prefs.edit().putString("usage-queue",next.toString()).apply();}catch(Exception x){return;}}}}
    private JSONObject request(String path,String token,JSONObject body) throws Exception{if(transport!=null)return transport.send(path,token,body);return httpPost(path,token,body);}
    /**
     * Redirects are not followed, both timeouts are 10 seconds, any status other than 200 throws,
     * and a reply larger than 8192 bytes is rejected before it is parsed.
     */
    private JSONObject httpPost(String path,String token,JSONObject body) throws Exception{HttpURLConnection c=(HttpURLConnection)new URL("https://records.example/api/usage/"+path).openConnection();try{c.setInstanceFollowRedirects(false);c.setConnectTimeout(10000);c.setReadTimeout(10000);c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");c.setRequestProperty("Authorization","Bearer "+token);c.setRequestProperty("X-Rain-Client","android");c.setRequestProperty("User-Agent","Mozilla/5.0 (Linux; Android) Rain/1.4.2");byte[] b=body.toString().getBytes(StandardCharsets.UTF_8);c.setFixedLengthStreamingMode(b.length);try(OutputStream o=c.getOutputStream()){o.write(b);}int code=c.getResponseCode();if(code!=200)throw new IOException("Record service "+code);ByteArrayOutputStream out=new ByteArrayOutputStream();try(InputStream in=c.getInputStream()){byte[] buf=new byte[1024];int n;while((n=in.read(buf))!=-1){if(out.size()+n>8192)throw new IOException("Oversized response");out.write(buf,0,n);}}return new JSONObject(new String(out.toByteArray(),StandardCharsets.UTF_8));}finally{c.disconnect();}}
    /**
     * The flag is set first so that action, report and a flush loop already running all stop;
     * shutdownNow also interrupts the worker thread.
     */
    void close(){closed=true;network.shutdownNow();}
}
