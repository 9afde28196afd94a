/*
 * Two-stage ECG filter: the output is a high-passed 20-sample moving average minus a low-pass,
 * high-pass and low-pass chain fed by single samples. Stage values and CNT are static, so every
 * instance shares one filter; only n belongs to an instance. Each update call reads a block of 40
 * values and carries stage values into the next call.
 */
package com.lanralix.neurosdk.measure.filters;

public class FilterEcg implements FilterEcgInterface {

    private static final double
            dx = 1e-3; // крок інтегрування
    private static final double
            T1 = 0.3,  //сталі часу               //параметри фільтра
            K1 = 1.; //коефіцієнти посилення
    private static final double
            T2 = 0.2,
            K2 = 1.;
    private static int
            N = 40, CNT;
    private int n = 0;
    private static final double
            T3 = 5e-3, /* коефіцієнти */
            K3 = 2.0,  /* передавальної функції*/
            T4 = 20.e-3,
            K4 = 0.3;

    // проміжні значення на виходах ланок
    private static double
            Averag_n = 0.0, /*            первая ступень */
            FVCH1_n = 0.0, FVCH1_n_1 = 0.0,
            FNCH1_n = 0.0, FNCH1_n_1 = 0.0,
            FVCH2_n = 0.0, FVCH2_n_1 = 0.0, /*  вторая ступень */
            FNCH2_n = 0.0, FNCH2_n_1 = 0.0;

    public FilterEcg()
    {

    }

    /**
     * Получение внутреннего размера массива для фильтрованных отсчетов.
     * @return размер массива
     */
    public int getSize() {
        return N;
    }

    /**
     * ECG must hold at least 40 values, since n runs to 20 and first_link reads n+19. With
     * isFirst, the pass at n = 0 only seeds the stages from the first average and ECG[0]. Both
     * modes therefore emit 20 values into RESULT[0..19] and leave RESULT[20..39] zero.
     */
    public double[] update(boolean isFirst, double[] ECG)
    {
        double[] RESULT = new double[N];
        int i;

        if (isFirst) {n = 0;}
        else {n = 1;}
        CNT = 0;

        //.Цикл моделирования.
        while (n <= (N - 20))
        {
            if (isFirst) // .Начальные условия.
            {
                // высчитывается среднее значение между точками
                Averag_n = 0;
                for (i = 0; i <= 19; i++) {
                    Averag_n += ECG[n + i];
                }
                Averag_n = Averag_n / 20;

                FVCH1_n = Averag_n;
                FNCH2_n = FVCH2_n = FNCH1_n = ECG[n];
                isFirst = false;
            }
            else
            {
                this.first_link(ECG);
                second_link(ECG);
                RESULT[CNT] = FVCH1_n_1 - FNCH2_n_1;
                CNT++;
            }
            n++;
        }

        return RESULT;
    }

    private void first_link(double[] ECG) /* работа над массивом, точки которого предъявляются модулю */
    {
        //  первая ступень
        double Averag_n_1 = 0.0;
        for (int i = 0; i <= 19; i++) {
            Averag_n_1 = Averag_n_1 + ECG[n + i];
        }
        Averag_n_1 = Averag_n_1 / 20.0;
        // First-order high-pass on the average: with T1 = 0.3 and dx = 0.001, the old output
        // decays by 1/300 per step while each change of the average enters scaled by 1/0.3.
        FVCH1_n_1 = FVCH1_n + (K1 * (Averag_n_1 - Averag_n) / T1) - (FVCH1_n * dx / T1);
        FVCH1_n = FVCH1_n_1;
        Averag_n = Averag_n_1;
    }

    private void second_link(double[] ECG)
    {
        // Low-pass of the previous sample with factor 0.005. FVCH2 then high-passes it with gain
        // 2/0.005 = 400 and decay 0.2 per step. FNCH2 smooths the old FVCH2 value with factor 0.05
        // and gain 0.3, before any stage is advanced.
        FNCH1_n_1 = FNCH1_n + T3 * (K1 * ECG[n - 1] - FNCH1_n);
        FVCH2_n_1 = FVCH2_n + (K3 * (FNCH1_n_1 - FNCH1_n) / T3) - (FVCH2_n * dx / T3);
        FNCH2_n_1 = FNCH2_n + 0.05 * (K4 * FVCH2_n - FNCH2_n);
        FNCH1_n = FNCH1_n_1;
        FVCH2_n = FVCH2_n_1;
        FNCH2_n = FNCH2_n_1;
    }

    /**
     * Clears the shared stage values but not n or CNT, which update sets itself.
     */
    public void reset() {
        Averag_n = 0.0;
        FVCH1_n = 0.0;
        FVCH1_n_1 = 0.0;
        FNCH1_n = 0.0;
        FNCH1_n_1 = 0.0;
        FVCH2_n = 0.0;
        FVCH2_n_1 = 0.0;
        FNCH2_n = 0.0;
        FNCH2_n_1 = 0.0;
    }
}
