package com.lanralix.neurosdk;

import com.lanralix.neurosdk.ota.FwareVersion;

/**
 * Each call takes a type that selects which firmware it refers to.
 */
public interface NeuroFwareInterface {

    /**
     * Функция setFwareFolder. Устанавливает папку прошивки
     * @param folder Название папки для прошивки устройства
     * @param type Тип
     */
    void setFwareFolder(String folder, int type);

    /**
     * Функция updateFwareFolder. Обновляет данные папки прошивки
     */
    void updateFwareFolder();

    /**
     * Функция getFwareVersion. Получает версию прошивки
     * @param type Тип
     * @return Возвращает версию прошивки
     */
    FwareVersion getFwareVersion(int type);
}
