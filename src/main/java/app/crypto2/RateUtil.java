/*
 * Asks the user to rate the app, first through the Play in-app review flow and otherwise by
 * opening the app's store page. The review request and its launch run asynchronously through task
 * completion listeners. A failed request, or a review flow that completes within one second, leads
 * to openStorePage, which tries the market URI first and the web URL second.
 */
package app.crypto2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.log.EventLogger;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import logging.AppLogger;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;

public class RateUtil
{
    private static AppLogger log = new AppLogger("RateUtil");


    /**
     * Logs an "open_rate_app" event before starting the review request.
     */
    public static void rateApp(final Activity context)
    {
        EventLogger.logEvent(context, "open_rate_app");
        requestReview(context);
    }


    /**
     * Starts the Google In-App Review API workflow.
     * Opens the store page if needed.
     */
    public static void requestReview(final Activity context)
    {
        final ReviewManager manager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task)
            {
                if (task.isSuccessful())
                {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();

                    reviewInfo.toString();

                    // Taken just before the launch so the completion listener can measure how long
                    // the flow stayed open.
                    final Date dateBefore = new Date();

                    Task<Void> flow = manager.launchReviewFlow(context, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task)
                        {
                            final Date dateAfter = new Date();
                            long diff = dateAfter.getTime() - dateBefore.getTime();

                            // A flow that finishes within a second is taken as no dialog shown: open the store page instead
                            if(diff < 1000)
                            {
                                openStorePage(context);
                            }
                        }
                    });
                }
                else
                {
                    task.getException();
                    // The request failed, so the store page is opened directly.
                    openStorePage(context);
                }
            }
        });
    }



    @Deprecated
    public static void openStorePage(Context context)
    {
        try
        {
            // The market scheme needs an app that handles it; when none exists, startActivity
            // throws ActivityNotFoundException and the https page is opened instead.
            Intent intent = buildMarketIntent(context, "market://details");
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException anfe)
        {
            Intent intent = buildMarketIntent(context, "https://play.google.com/store/apps/details");
            context.startActivity(intent);
        }
    }



    private static Intent buildMarketIntent(Context context, String scheme)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", scheme, context.getPackageName())));
        // NO_HISTORY keeps the opened store screen out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        return intent;
    }

}
