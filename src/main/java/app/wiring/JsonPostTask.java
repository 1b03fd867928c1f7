/*
 * Its four fields are read as different types depending on which callback runs. As a task
 * continuation, d turns a finished token task into a JSON POST to a named function and returns a
 * task that CallResponseHandler completes; a failed token task is passed on as a failed task. As a
 * program check callback, onResult sets up the third action button of a program details view once
 * the check reports availability.
 */
package app.wiring;

import android.app.Activity;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import k8.b0_2;

import app.catalog.provider.Program;
import app.catalog.provider.ProgramTimer;
import app.settings2.ProgramChecker;

import lf.a0_2;
import lf.c0_2;

import org.json.JSONObject;

import se.elvinix.tvlibrary.core.ui.dvr.DvrDetailsPresenter;
import se.elvinix.tvlibrary.core.ui.dvr.ProgramActivity;
import se.quanotec.sparkle.R;

public final class JsonPostTask implements k8.a_2, ProgramChecker.CheckTask.ResultCallback {
  /**
   * In d the four fields are read as FunctionsClient, function name, payload and TimeoutConfig; in
   * onResult they are read as presenter, activity, view holder and ProgramTimer.
   */
  public final Object data;
  public final Object provider;
  public final Object timeout;
  public final Object url;

  public JsonPostTask(final Object provider, final Object url, final Object data, final Object timeout) {
    this.provider = provider;
    this.url = url;
    this.data = data;
    this.timeout = timeout;
  }

  @Override
  public Object d(final k8.i_2 task) {
    Object result = null;
    FunctionsClient functions = (FunctionsClient)this.provider;
    String name = (String)this.url;
    TimeoutConfig options = (TimeoutConfig)this.timeout;
    ce.j_2.e(task, "task");
    // The exception of the failed token task becomes the result of a new failed task, so no
    // request is sent.
    if(!task.m()) {
      Exception exception = task.h();
      ce.j_2.b(exception);
      b0_2 failedTask = new b0_2();
      failedTask.q(exception);
      result = failedTask;
    }
    else {
      AuthTokens tokens = (AuthTokens)task.i();
      // The address is urlFormat filled with region, project id and name. A non-null origin
      // replaces it with origin, "/" and name, so origin "O" and name "sum" give "O/sum". A
      // malformed result throws IllegalStateException.
      String spec = String.format(functions.urlFormat, new Object[]{functions.region, functions.projectId, name});
      if(functions.origin != null) {
        spec = functions.origin + "/" + name;
      }

      URL endpoint;
      try {
        endpoint = new URL(spec);
      }
      catch(MalformedURLException exception) {
        throw new IllegalStateException(exception);
      }

      functions.getClass();
      q7.m_2.h(endpoint, "url cannot be null");
      HashMap body = new HashMap();
      functions.serializer.getClass();
      // The payload is encoded by JsonSerializer and placed under the single key data of the JSON
      // body.
      body.put("data", JsonSerializer.encode(this.data));
      JSONObject json = new JSONObject(body);
      ge.h_2 pattern = lf.w_2.c;
      lf.w_2 mediaType = lf.w_2.a_2.b("application/json");
      a0_2 companion = c0_2.a;
      String content = json.toString();
      ce.j_2.d(content, "toString(...)");
      lf.b0_2 requestBody = c0_2.a_2.a(content, mediaType);
      lf.z_2.a_2 request = new lf.z_2.a_2();
      String address = endpoint.toString();
      ce.j_2.d(address, "toString(...)");
      lf.u_2.a_2 urlBuilder = new lf.u_2.a_2();
      urlBuilder.c(null, address);
      request.a = urlBuilder.a();
      request.e("POST", requestBody);
      ce.j_2.b(tokens);
      if(tokens.authToken != null) {
        request.c("Authorization", "Bearer " + tokens.authToken);
      }

      if(tokens.instanceIdToken != null) {
        request.c("Firebase-Instance-ID-Token", tokens.instanceIdToken);
      }

      if(tokens.appCheckToken != null) {
        request.c("X-Firebase-AppCheck", tokens.appCheckToken);
      }

      lf.x_2 client = functions.client;
      ce.j_2.e(client, "client");
      lf.x_2.a_2 clientBuilder = client.b();
      // Both timeouts set here are 70 in the options' unit, for example 70 seconds with SECONDS,
      // and they apply to a client derived from functions.client for this call only.
      TimeUnit unit = options.timeUnit;
      ce.j_2.e(unit, "unit");
      clientBuilder.w = mf.k_2.b(70L, unit);
      clientBuilder.b(70L, unit);
      lf.x_2 callClient = new lf.x_2(clientBuilder);
      lf.z_2 builtRequest = new lf.z_2(request);
      pf.j_2 call = new pf.j_2(callClient, builtRequest);
      k8.j_2 completion = new k8.j_2();
      // The call runs asynchronously, and d returns completion's task at once, before any response
      // arrives.
      call.e(new CallResponseHandler(completion, functions));
      result = completion.a;
      ce.j_2.d(result, "getTask(...)");
    }

    return result;
  }

  @Override
  public void onResult(final boolean available) {
    ProgramActivity.ProgramDetailsFragment.ProgramDetailsPresenter presenter = (ProgramActivity.ProgramDetailsFragment.ProgramDetailsPresenter)this.provider;
    Activity activity = (androidx.fragment.app.y_2)this.url;
    DvrDetailsPresenter.ViewHolder holder = (DvrDetailsPresenter.ViewHolder)this.data;
    ProgramTimer timer = (ProgramTimer)this.timeout;
    ProgramActivity.ProgramDetailsFragment fragment = presenter.this$0;
    if((activity.isDestroyed()) || (!fragment.X0())) {
      Log.w("se.elvinix.tvlibrary.core.ui.dvr.ProgramActivity$a", "Activity was destroyed before async task was finished");
    }
    else if(available) {
      Program program = fragment.program;
      // A missing program or a series timer id of 0 offers adding a series timer; any other id
      // offers deleting it. Both listeners are bound to the presenter and the timer.
      if((program == null) || (program.seriesTimerId.intValue() == 0)) {
        holder.action3Button.setText(fragment.S0(R.string.timer_details_add_series));
        holder.action3Button.setOnClickListener(new ProgramActivity.ProgramDetailsFragment.ProgramDetailsPresenter.AddTimerOptionsClickListener(presenter, timer));
      }
      else {
        holder.action3Button.setText(fragment.S0(R.string.timer_details_delete_series));
        holder.action3Button.setOnClickListener(new ProgramActivity.ProgramDetailsFragment.ProgramDetailsPresenter.AddSeriesTimerOptionsClickListener(presenter, timer));
      }

      // 0 is View.VISIBLE; when available is false the button is left unchanged.
      holder.action3Button.setVisibility(0);
    }
  }
}
