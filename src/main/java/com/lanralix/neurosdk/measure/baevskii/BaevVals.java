package com.lanralix.neurosdk.measure.baevskii;

/**
 * One sliding-window entry; uncomputed values are stored as 0.
 */
public class BaevVals {
    public double Mo;		//Мода
    public double AMo;	//Амплитуда моды
    public double DX;		//Вариационный размах
    public double pIN;		//Индекс напряжения
    public double time_sec; //Время по шкале "Время"
}
