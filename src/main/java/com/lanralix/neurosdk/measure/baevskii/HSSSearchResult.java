package com.lanralix.neurosdk.measure.baevskii;

/**
 * Plain result holder. HSSSearchOnline.start() only clears dMV, and the other fields are left as
 * they are.
 */
public class HSSSearchResult {
    public int iColTime, iColHSS, iColRR, iColCheck; // индексы столбцов
    public String sNoValue;
    public double dMV;
    public boolean bHSSnight, bHSSmorning, bHSSday; // есть ли значения для временного интервала
    public int inHSSmorning;
    public int maxHSSmorning, maxHSSnight, maxHSSday; // максимальный HSS
    public int minHSSnight, minHSSday; // минимальный HSS

    // средние значения за временной интервал
    public int averHSSmorning, averHSSnight, averHSSday;
}
