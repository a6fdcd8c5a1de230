/*
 * Runs scheduled background tasks that send a stored quiz result to the web service. onRunTask
 * acts only on tasks tagged SEND_QUIZ_TASK_TAG and reads every quiz field from the task extras. A
 * failed web-service call returns the retry code.
 */
package com.ixvibex.mynuxeacademy;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.ixvibex.mynuxeacademy.bo.Quiz;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.ws.WebServiceClient;

public final class QuizSenderService
    extends GcmTaskService
{


  public static final String SEND_QUIZ_TASK_TAG = "sendQuizTaskTag";

  public static final long EXECUTION_WINDOW_IN_SECONDS = 30;

  @Override
  public int onRunTask(TaskParams taskParams)
  {
    if (ActivityController.Interceptor.log.isDebugEnabled())
    {
      ActivityController.Interceptor.log.debug("QuizSenderService, onRuntask");
    }
    // Tasks with any other tag do nothing and report success.
    if (SEND_QUIZ_TASK_TAG.equals(taskParams.getTag()))
    {
      final Bundle extras = taskParams.getExtras();
      final String language = extras.getString("langPreferencesKey");
      final String userId = extras.getString("userIdPreferencesKey");
      final int quizId = extras.getInt("quizIdPreferencesKey");
      // getInt yields 0 for a missing key.
      final int quizResult = extras.getInt("quizResultPreferencesKey");
      final String region = extras.getString("regionPreferencesKey");
      final String timestamp = extras.getString("timestampPreferencesKey");
      try
      {
        if (ActivityController.Interceptor.log.isDebugEnabled())
        {
          ActivityController.Interceptor.log.debug("Sending Quiz");
        }
        // Any stored result other than Winner's value, including a missing one, is sent as Lost.
        NuxeAcademyServices.getInstance().validQuiz(language, userId, quizId,
            quizResult == Quiz.QuizResult.Winner.value ? Quiz.QuizResult.Winner : Quiz.QuizResult.Lost, region, timestamp);
        if (ActivityController.Interceptor.log.isDebugEnabled())
        {
          ActivityController.Interceptor.log.debug("Quiz sent successfully");
        }
        // 0 is GcmNetworkManager's success code.
        return 0;
      }
      catch (WebServiceClient.CallException exception)
      {
        if (ActivityController.Interceptor.log.isWarnEnabled())
        {
          ActivityController.Interceptor.log.warn("cannot valid the quiz", exception);
        }
        // 1 is GcmNetworkManager's reschedule code, so a failed call is retried later.
        return 1;
      }
    }
    return 0;

  }

}
