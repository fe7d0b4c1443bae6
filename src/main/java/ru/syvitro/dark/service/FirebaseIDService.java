package ru.syvitro.dark.service;

import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Сервис Firebase, получающий обновления уникального идентификатора устройства.
 */
public class FirebaseIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Обновленный токен не обрабатывается
    }

    /**
     * The tag takes the superclass's simple name, "FirebaseInstanceIdService", not this class's
     * name.
     */
    private static final String TAG = FirebaseInstanceIdService.class.getSimpleName();

}
