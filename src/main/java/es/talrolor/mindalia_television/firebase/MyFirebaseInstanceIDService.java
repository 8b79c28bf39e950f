package es.talrolor.mindalia_television.firebase;

import com.google.firebase.iid.n;

public class MyFirebaseInstanceIDService extends n {
  /**
   * A public no-argument constructor lets the Android system instantiate this service.
   */
  public MyFirebaseInstanceIDService() {
  }
}
