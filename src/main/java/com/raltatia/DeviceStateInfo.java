package com.raltatia;

import androidx.annotation.Nullable;

//Информация о текущем состоянии устройства и сети.
public interface DeviceStateInfo {

    //Уровень сигнала.
    Integer getSignalLevel();

    //Уровень сигнала в dBm.
    Integer getDbm();

    //Уровень сигнала в условных единицах ASU.
    Integer getAsuLevel();

    //Уникальный идентификатор соты.
    Integer getCellId();

    //Код зоны местоположения.
    Integer getLac();

    //Уточнённый тип сети.
    Integer getSubtype();

    //Является ли сеть роумингом.
    @Nullable
    Boolean getDataRoaming();

    //Мобильный код страны (MCC).
    Integer getMccValue();

    //Наименование или идентификатор операторской сети.
    String getNetworkName();
}
