package com.lanralix.neurosdk;

import android.content.Context;

import com.lanralix.neurosdk.neuro.ble.BLEDeviceItem;

/**
 * Client API for one BLE device. Asynchronous results come through
 * NeuroBLEDataResponse.onDataResponse, where the type of obj depends on code, and connection
 * results come through NeuroBLEConnectResponse. Per-type capability flags accept only 0..23.
 * onTimerAction matches OnNeuroBLETimer, although this interface does not extend it.
 */
public interface NeuroBLEClientInterface {

    /**
     * Функция InitClient. Первоначальная инициализация объекта SDK client
     * @param context Используется для работы с Android Bluetooth API
     * @param btDebug Включает отладочный вывод BLE
     */
    void initClient(Context context, boolean btDebug);

    /**
     * Функция InitClient. Первоначальная инициализация объекта SDK client
     * @param context Используется для работы с Android Bluetooth API
     * @param btDebug Включает отладочный вывод BLE
     * @param demoMode Включает демо-режим
     */
    void initClient(Context context, boolean btDebug, boolean demoMode);

    /**
     * Функция getCapabilities. Получает возможности устройства
     * @return Возможности устройства
     */
    NeuroBLECapabilities getCapabilities();

    /**
     * Функция setLogEnabled. Активирует или деактивирует логирование в SDK
     */
    void setLogEnabled(boolean enabled);

    /**
     * Функция connectBle. Подключается к устройству по указанному адресу MAC
     * @param macStr Адрес MAC устройства
     * @param response Ответ на подключение
     */
    public void connectBle(String macStr, NeuroBLEConnectResponse response);

    /**
     * Функция disconnectBle. Инициирует отключение
     */
    void disconnectBle();

    /**
     * Функция connectState. Получает текущее состояние подключения
     * @return Состояние подключения
     */
    int connectState();

    /**
     * Функция OnDisconnected. Вызывается при отключении
     */
    void onDisconnected();

    /**
     * Функция settingLanguage Изменяет настройку языка
     * @param type Идентификатор языка
     * @param response Ответ с данными устройства
     */
    void settingLanguage(int type, NeuroBLEDataResponse response);

    /**
     * Функция settingUserInfo. Изменяет настройку пользовательской информации
     * @param height Рост
     * @param weight Вес
     * @param sex Пол
     * @param age Возраст
     * @param response Ответ с данными устройства
     */
    void settingUserInfo(int height, int weight, int sex, int age, NeuroBLEDataResponse response);

    /**
     * Функция getSelfInspection. Запрашивает состояние датчика
     * @param response Ответ с данными устройства
     */
    void getSelfInspection(NeuroBLEDataResponse response);

    /**
     * Функция sendMessageToDevice. Отправляет сообщение на устройство
     * @param module Модуль
     * @param messageTitle Заголовок текстового сообщения
     * @param messageText Текст сообщения
     * @param response Ответ с данными устройства
     */
    public void sendMessageToDevice(int module, String messageTitle, String messageText, NeuroBLEDataResponse response);

    /**
     * Функция sendTodayWeather. Отправляет погоду за сегодня
     * @param low Температура низкая
     * @param high Температура высокая
     * @param weatherText Описание погоды
     * @param weatherType Тип погоды
     * @param response Ответ
     */
    void sendTodayWeather(String low, String high, String weatherText, int weatherType, NeuroBLEDataResponse response);

    /**
     * Функция sendTomorrowWeather. Отправляет погоду на завтра
     * @param low Температура низкая
     * @param high Температура высокая
     * @param weatherText Описание погоды
     * @param weatherType Тип погоды
     * @param response Ответ
     */
    void sendTomorrowWeather(String low, String high, String weatherText, int weatherType, NeuroBLEDataResponse response);

    /**
     * Функция sendBPMCalibration. Отправляет значения систолического и диастолического давления для калибровки
     * @param high Значение систолического давления
     * @param low Значение диастолического давления
     * @param response Ответ
     */
    void sendBPMCalibration(int high, int low, NeuroBLEDataResponse response);

    /**
     * Функция sendBloodSugarCalibration. Отправляет значение сахара крови для калибровки
     * @param bloodSugar Значение сахара крови
     * @param calibrationType Тип калибровки
     * @param response Ответ
     */
    void sendBloodSugarCalibration(float bloodSugar, int calibrationType, NeuroBLEDataResponse response);

    /**
     * Функция setMeasureSettings. Устанавливает настройки измерения параметров
     */
    void setMeasureSettings();

    /**
     * Функция setMeasureInterval. Устанавливает интервал измерения параметра
     * @param type Тип
     * @param interval Интервал
     * @param response Ответ с данными устройства
     */
    void setMeasureInterval(int type, int interval, NeuroBLEDataResponse response);

    /**
     * Функция getMeasureInterval. Запрашивает интервал измерения параметра
     * @param type Тип
     * @param response Ответ с данными устройства
     */
    void getMeasureInterval(int type, NeuroBLEDataResponse response);

    /**
     * Функция paramMeasureStart. Запускает измерение параметра
     * @param type Тип
     * @param response Ответ с данными устройства
     */
    void paramMeasureStart(int type, NeuroBLEDataResponse response);

    /**
     * Функция getSelectedDeviceItem.
     * @return Возвращает текущее устройство, которое выбрано
     */
    public BLEDeviceItem getSelectedDeviceItem();

    /**
     * Функция onTimerAction. Обработка срабатывания таймера
     */
    public void onTimerAction();

    /**
     * Функция getRealParameterValue. Получить значение параметра данного типа в реальном времени
     */
    public void getRealParameterValue(int type, NeuroBLEDataResponse response);

    /**
     * Функция isDataHistoryEnabled. Проверяет, включена ли история данных
     */
    boolean isDataHistoryEnabled();

    /**
     * Функция getDataHistory
     * @param response Ответ
     */
    void getDataHistory(NeuroBLEDataResponse response);

    /**
     * Функция getSavedHistory. запрос истории
     */
    void getSavedHistory();

    /**
     * Функция deleteHistory. Запрос удаления истории на устройство
     */
    void deleteHistory();

    /**
     * Функция settingHandWear. Устанавливает руку, на которой носится устройство
     * @param wearLeft True, если носится на левой руке
     */
    void settingHandWear(boolean wearLeft);

    /**
     * Функция ecgMeasureStart. Запрос на начало измерения ЭКГ
     * @param response Ответ
     */
    void ecgMeasureStart(NeuroBLEDataResponse response);

    /**
     * Функция ecgMeasureStop. Запрос на остановку измерения ЭКГ
     * @param response Ответ
     */
    void ecgMeasureStop(NeuroBLEDataResponse response);

    /**
     * Функция ppgMeasureStart. Запрос на запуск измерения сигнала PPG
     * @param response Ответ
     */
    void ppgMeasureStart(NeuroBLEDataResponse response);

    /**
     * Функция ppgMeasureStop. Запрос на остановку измерения сигнала PPG
     * @param response Ответ
     */
    void ppgMeasureStop(NeuroBLEDataResponse response);

    /**
     * Функция accMeasureStart. Запрос на запуск измерения ACC
     * @param response Ответ
     */
    void accMeasureStart(NeuroBLEDataResponse response);

    /**
     * Функция accMeasureStop. Запрос на остановку измерения ACC
     * @param response Ответ
     */
    void accMeasureStop(NeuroBLEDataResponse response);

    /**
     * Функция edaMeasureStart. Запрос на запуск измерения EDA
     * @param response Ответ
     */
    void edaMeasureStart(NeuroBLEDataResponse response);

    /**
     * Функция edaMeasureStop. Запрос на остановку измерения EDA
     * @param response Ответ
     */
    void edaMeasureStop(NeuroBLEDataResponse response);

    /**
     * Функция allMeasureStop. Запрос на остановку всех измерений
     * @param response Ответ
     */
    void allMeasureStop(NeuroBLEDataResponse response);

    /**
     * Функция getEcgDataOnlineFreq. Получить частоту дискретизации сигнала ЭКГ в режиме онлайн.
     * @return Частота дискретизации
     */
    int getEcgDataOnlineFreq();

    /**
     * Функция getEcgDataLoadFreq. Получить частоту дискретизации загружаемых данных ЭКГ.
     * @return Частота дискретизации
     */
    int getEcgDataLoadFreq();

    /**
     * Функция setEcgDataTimeLongMin. Установите длину времени, для которой будут получены данные ЭКГ (в минутах).
     * @param timeMin Сколько минут данных ECG получить
     */
    void setEcgDataTimeLongMin(int timeMin);

    /**
     * Функция setPPGDataTimeLongMin. Установите длину времени, для которой будут получены данные PPG (в минутах).
     * @param timeMin Сколько минут данных PPG получить
     */
    void setPPGDataTimeLongMin(int timeMin);

    /**
     * Функция setAccDataTimeLongMin. Установите продолжительность времени, для которой будут получены данные ACC (в минутах).
     * @param timeMin Сколько минут данных ACC получить
     */
    void setAccDataTimeLongMin(int timeMin);

    /**
     * Функция setEdaDataTimeLongMin. Установите длину времени, для которой будут получены данные EDA (в минутах).
     * @param timeMin Сколько минут EDA данных получить
     */
    void setEdaDataTimeLongMin(int timeMin);

    /**
     * Функция setEcgDataFreq. Устанавливает частоту дискретизации для данных сигнала ЭКГ
     * @param freq Частота дискретизации в Гц
     */
    void setEcgDataFreq(int freq);

    /**
     * Функция setEdaDataSettings. Устанавливает параметры сигнала EDA
     * @param param Параметр настройки EDA
     */
    void setEdaDataSettings(int param);

    /**
     * Функция isMeasureEnabled.
     * @param measureType Тип измерения
     * @return Возвращает true, если измерение разрешено, а false - в противном случае
     */
    boolean isMeasureEnabled(int measureType);

    /**
     * Unlike the other measure start and stop requests, this one takes no response callback.
     */
    void techMeasureStopLoadData();
}
