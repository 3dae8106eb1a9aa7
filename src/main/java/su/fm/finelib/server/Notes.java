package su.fm.finelib.server;

import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;

import org.apache.logging.log4j.Logger;

/**
 * Confirmation requests over the finenotifications api (Requests), resolved
 * reflectively by name: without that mod nothing is asked and every call answers
 * false or 0.
 */
public final class Notes
{
    public Notes(Logger log, String whenMissing)
    {
        this.log = log;
        this.whenMissing = whenMissing;
    }

    private final Logger log;
    private final String whenMissing;

    /**
     * Shared by all instances, so the api is looked up once; `told` is per instance, and each
     * instance logs its own whenMissing once.
     */
    private static Method supports;
    private static Method ask;
    private static Method cancel;
    private static Method pending;
    private static boolean looked;
    private static String version = "";
    private boolean told;

    private static synchronized void look()
    {
        if (looked)
        {
            return;
        }
        // Set before the lookup, so a missing api is tried only once.
        looked = true;
        try
        {
            Class<?> api = Class.forName("su.fm.finenotifications.api.Requests");
            supports = api.getMethod("supports", EntityPlayerMP.class);
            ask = api.getMethod("ask", EntityPlayerMP.class,
                    String.class, String.class, int.class,
                    Runnable.class, Runnable.class, Runnable.class, Map.class);
            cancel = api.getMethod("cancel", int.class);
            // A missing VERSION field turns the whole api off through the catch below.
            version = String.valueOf(api.getField("VERSION").get(null));
            try
            {
                // optional in the api: without it nothing counts as pending
                pending = api.getMethod("pending", int.class);
            }
            catch (NoSuchMethodException ignored)
            {
                pending = null;
            }
        }
        catch (ReflectiveOperationException | LinkageError | RuntimeException ignored)
        {
            // the api is absent or incompatible - requests are off
            supports = null;
        }
    }

    /** The api is present - also logs {@code whenMissing}, once, when it is absent. */
    public boolean available()
    {
        look();
        // The message is logged only on the first call that finds the api missing.
        if (supports == null && !told)
        {
            told = true;
            log.info(whenMissing);
        }
        return supports != null;
    }

    /** finenotifications api version, "" without it. */
    public String version()
    {
        return version;
    }

    /** The api says a request can be asked of this player. */
    public boolean supports(EntityPlayerMP p)
    {
        if (!available())
        {
            return false;
        }
        try
        {
            // A null or non-Boolean result counts as false.
            return Boolean.TRUE.equals(supports.invoke(null, p));
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            return false;
        }
    }

    /** Ask a request; the id of the request, 0 on any failure. */
    public int ask(EntityPlayerMP p, String title, String text, int seconds,
            Runnable yes, Runnable no, Runnable gone, Map<String, ?> options)
    {
        if (!available())
        {
            return 0;
        }
        try
        {
            Object id = ask.invoke(null, p, title, text, seconds,
                    yes, no, gone, options);
            // A non-Integer result is treated like a failure; 0 is the id that pending() and
            // cancel() ignore.
            return id instanceof Integer ? (Integer) id : 0;
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            return 0;
        }
    }

    /**
     * The request is still pending ({@code id == 0} is never pending). False when the
     * api does not offer this, or on any failure.
     */
    public boolean pending(int id)
    {
        if (id == 0 || !available() || pending == null)
        {
            return false;
        }
        try
        {
            return Boolean.TRUE.equals(pending.invoke(null, id));
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            return false;
        }
    }

    /** Cancel a request; failures are ignored. */
    public void cancel(int id)
    {
        if (id == 0 || !available())
        {
            return;
        }
        try
        {
            cancel.invoke(null, id);
        }
        catch (ReflectiveOperationException | RuntimeException ignored)
        {
        }
    }
}
