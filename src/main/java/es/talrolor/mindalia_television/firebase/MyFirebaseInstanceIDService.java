/*
 * Declares a FirebaseInstanceIdService subclass whose only member is an empty constructor.
 */
package es.talrolor.mindalia_television.firebase;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
  public MyFirebaseInstanceIDService() {
  }
}
