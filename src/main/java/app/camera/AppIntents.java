/*
 * Wraps Android calls for launching activities, sharing files, email, notifications and shutdown
 * so that callers get null, false or nothing instead of an exception. Most launches go through
 * startActivitySafely, which turns any failure into false. Sharing takes two paths. Above API
 * level P the file is first given to the media scanner, and the URI from its callback is shared.
 * On older levels a file URI is shared at once. buildNotification asks
 * supportsNotificationChannels whether a channel must be created and attached to the builder.
 */
package app.camera;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;

import com.selmevan.screentogif.R;

import java.io.File;

import app.util.StringFormatter;

public final class AppIntents
{
	/**
	 * The result is the label string resource, then " v" plus versionName if the package lookup
	 * succeeds, then " <package>" when requested. For example, label "Cam", version "2.1" and
	 * package "a.b" give "Cam v2.1 <a.b>". A failed lookup drops only the version part.
	 */
	public static String buildAppLabel(Context context, boolean includePackage)
	{
		if (context == null)
		{
			return null;
		}
		String packageName = context.getPackageName();
		PackageInfo info = null;
		try
		{
			info = context.getPackageManager().getPackageInfo(packageName, 0);
		}
		catch (Throwable throwable)
		{
		}
		StringBuilder sb = new StringBuilder(context.getString(R.string.k));
		if (info != null)
		{
			sb.append(' ').append('v').append(info.versionName);
		}
		if (includePackage)
		{
			sb.append(' ').append('<').append(packageName).append('>');
		}
		return sb.toString();
	}
	
	/**
	 * Opens a mailto: view intent whose subject is the app label with its package. NEW_TASK lets a
	 * non-activity context launch it. If no mail app exists, the call simply has no effect.
	 */
	public static void sendEmail(Context context, String emailAddress, String extraText)
	{
		if (context == null)
		{
			return;
		}
		String mailtoUri = StringFormatter.concat("mailto:",emailAddress);
		String extraSubject = buildAppLabel(context, true);
		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(mailtoUri));
		intent.putExtra("android.intent.extra.SUBJECT", extraSubject);
		intent.putExtra("android.intent.extra.TEXT", extraText);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivitySafely(context, intent);
	}
	
	public static void shareFile(final Context context, String filePath, final String mimeType)
	{
		Uri uri = null;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
		{
			// The scan finishes asynchronously, so sharing happens later inside the callback. If
			// the scan yields no URI, shareUri returns false and nothing opens.
			scanMediaFile(context, filePath, mimeType, new MediaScannerConnection.OnScanCompletedListener()
			{
				@Override
				public void onScanCompleted(String path, Uri uri)
				{
					shareUri(context, uri, mimeType);
				}
			});
		}
		else
		{
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
			{
				StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
			}
			uri = Uri.fromFile(new File(filePath));
			shareUri(context, uri, mimeType);
		}
	}
	
	public static boolean shareUri(Context context, Uri uri, String mimeType)
	{
		if ((context == null) || (uri == null))
		{
			return false;
		}
		if (StringHelper.isBlank(mimeType))
		{
			mimeType = "*/*";
		}
		Intent intent = new Intent("android.intent.action.SEND");
		intent.addFlags(268435651);
		intent.setDataAndType(uri, mimeType);
		intent.setClipData(new ClipData(null, new String[] { mimeType }, new ClipData.Item(uri)));
		intent.putExtra("android.intent.extra.STREAM", uri);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// Only an Activity gets a chooser, titled with the URI's last path segment. Other contexts
		// send the bare intent.
		if ((context instanceof Activity))
		{
			intent = Intent.createChooser(intent, uri.getLastPathSegment());
		}
		return startActivitySafely(context, intent);
	}
	
	/**
	 * Any throwable from the launch, such as having no matching activity, becomes false.
	 */
	public static boolean startActivitySafely(Context context, Intent intent)
	{
		try
		{
			context.startActivity(intent);
			return true;
		}
		catch (Throwable throwable)
		{
		}
		return false;
	}
	
	public static boolean startTaskActivity(Context context, Class cls)
	{
		Intent intent = new Intent(context, cls);
		// NEW_TASK allows launching from a non-activity context. CLEAR_TOP reuses an existing
		// instance by removing the activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return startActivitySafely(context, intent);
	}
	
	/**
	 * Leaves a null or already-finishing activity alone, and ignores exceptions.
	 */
	public static void finishQuietly(Activity activity)
	{
		try
		{
			if ((activity != null) && (!activity.isFinishing()))
			{
				activity.finish();
			}
		}
		catch (Throwable throwable)
		{
		}
	}
	
	/**
	 * Stops the service first, then kills this process, so nothing after this call runs. A failed
	 * stop does not prevent the kill.
	 */
	public static void stopServiceAndExit(Context context, Class cls)
	{
		try
		{context.stopService(new Intent(context, cls));} catch (Throwable throwable)
		{}
		try
		{android.os.Process.killProcess(android.os.Process.myPid());} catch (Throwable throwable)
		{
		}
	}
	
	public static void scanMediaFile(Context context, String path, String mimeType, MediaScannerConnection.OnScanCompletedListener listener)
	{
		if ((context != null) && (path != null))
		{
			MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] { path },
					new String[] { StringHelper.isBlank(mimeType) ? "image/*" : mimeType }, listener);
		}
	}
	
	/**
	 * The channel is created with minimum importance and named after contentTitle. If creating it
	 * fails, the failure is ignored and the channel id is still set on the builder. Tapping the
	 * notification opens cls with an extra value of 101.
	 */
	public static Notification buildNotification(Context context, String channelId, Class<?> cls, int iconResId, String tickerText, String contentTitle, String contentText)
	{
		Intent intent = new Intent(context, cls);
		intent.putExtra(FrameSettings.encodedTag, 101);
		Notification.Builder builder;
		if (supportsNotificationChannels())
		{
			try
			{
				NotificationManager notificationManager = (NotificationManager)context.getSystemService("notification");
				NotificationChannel channel = new NotificationChannel(channelId, contentTitle, NotificationManager.IMPORTANCE_MIN);
				notificationManager.createNotificationChannel(channel);
			}
			catch (Throwable throwable)
			{
			}
			builder = new Notification.Builder(context);
			builder.setChannelId(channelId);
		}
		else
		{
			builder = new Notification.Builder(context);
		}
		builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(iconResId);
		builder.setTicker(tickerText);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setVibrate(null);
		builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
		return builder.build();
	}
	
	/**
	 * True from API 26, the first level above N_MR1.
	 */
	public static boolean supportsNotificationChannels()
	{
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1;
	}
}
