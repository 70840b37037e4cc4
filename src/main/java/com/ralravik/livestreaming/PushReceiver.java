/*
 * Turns incoming push messages into system notifications that open the app's launch activity when
 * tapped. When the "message" extra parses as JSON with both "text" and "image_url", the
 * notification gets a big-picture style and is posted from a Picasso target once the image loads
 * or fails. Otherwise it is posted at once with a big-text style. Static state shares a running
 * notification id and the targets still waiting for their images.
 */
package com.ralravik.livestreaming;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.backendless.push.BackendlessBroadcastReceiver;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class PushReceiver extends BackendlessBroadcastReceiver
{
  /**
   * Post-incremented at every notify, so ids run 1, 2, 3 across all receiver instances and each
   * notification replaces none before it; being static, it restarts at 1 with the process.
   */
  private static int notificationId = 1;
  /** Picasso holds its targets weakly, so each one is kept here until its image loads or fails. */
  private static final Set<Target> pendingTargets = new HashSet<>();
  private NotificationCompat.BigPictureStyle bigPictureStyle;
  private NotificationCompat.BigTextStyle bigTextStyle;
  /**
   * Kept so the Target callbacks, which run after onMessage has returned, still have a context to
   * post with.
   */
  private Context context;

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  @Override
  public boolean onMessage( Context context, Intent intent )
  {
    this.context = context;

    String tickerText = intent.getStringExtra( "android-ticker-text" );
    String contentTitle = intent.getStringExtra( "android-content-title" );
    String contentText = intent.getStringExtra( "android-content-text" );
    String message = intent.getStringExtra( "message" );

    bigTextStyle = new NotificationCompat.BigTextStyle().bigText( contentText );
    // Reset because these fields outlive a single call, and a picture style left from an earlier
    // message would otherwise be chosen below.
    bigPictureStyle = null;

    // Stays empty unless the message parses as JSON with both "text" and "image_url" keys; the
    // empty value is what selects the text-only path below.
    String imageUrl = "";

    try {
      JSONObject messageJson = new JSONObject( message );
      String text = messageJson.getString("text");

      imageUrl = messageJson.getString("image_url");

      // Reached only when both keys are present, so a non-null picture style always comes with a
      // non-empty imageUrl.
      bigPictureStyle = new NotificationCompat.BigPictureStyle();
      bigPictureStyle.setSummaryText(text);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // The check runs after parsing, so a message lacking ticker text is dropped even when its JSON
    // was valid.
    if( tickerText == null || tickerText.length() <= 0 )
      return false;

    Intent notificationIntent = context
            .getPackageManager()
            .getLaunchIntentForPackage( context.getApplicationInfo().packageName );

    PendingIntent contentIntent = PendingIntent
            .getActivity( context, 0, notificationIntent, 0 );

    final NotificationCompat.Builder builder = new NotificationCompat.Builder( context )
            .setContentTitle( contentTitle )
            .setContentText( contentText )
            .setContentIntent( contentIntent )
            .setSmallIcon( R.drawable.noti_small_icon )
            .setColor(Color.argb(255, 0, 0, 0))
            .setWhen( System.currentTimeMillis() )
            .setAutoCancel( true )
            .setDefaults( Notification.DEFAULT_ALL );

    if (bigPictureStyle != null) {
      builder.setStyle(bigPictureStyle);
    } else {
      builder.setStyle(bigTextStyle);
    }

    final Target target = new Target() {
      @Override
      public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        pendingTargets.remove(this);
        // Safe to dereference because this target is only loaded when imageUrl was set, which also
        // created the picture style.
        bigPictureStyle.bigPicture(bitmap);

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(PushReceiver.this.context);

        Notification notification = builder.build();
        notificationManager.notify( notificationId++, notification );
      }

      @Override public void onBitmapFailed(Drawable errorDrawable) {
        pendingTargets.remove(this);
        // Falls back to the text style so a failed download still yields a notification, just
        // without the picture.
        builder.setStyle(bigTextStyle);
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(PushReceiver.this.context);

        Notification notification = builder.build();
        notificationManager.notify( notificationId++, notification );
      }

      @Override public void onPrepareLoad(Drawable placeHolderDrawable) {}
    };

    if (imageUrl.isEmpty()) {
      NotificationManagerCompat notificationManager =
              NotificationManagerCompat.from(this.context);

      Notification notification = builder.build();
      notificationManager.notify( notificationId++, notification );
    } else {
      // Added before loading so the target stays strongly reachable until a callback removes it.
      pendingTargets.add(target);
      Picasso.with(context).load(imageUrl).into(target);
    }

    return false;
  }

  @Override
  public void onError( Context context, String message )
  {
  }
}
