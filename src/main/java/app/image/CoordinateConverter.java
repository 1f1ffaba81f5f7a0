/*
 * Converts between WGS-84 coordinates and GCJ-02 coordinates inside a fixed lat/lon box. wgsToGcj
 * adds the offset from calcDelta, which combines the transformLat and transformLon series with
 * ellipsoid radii of curvature. gcjToWgs inverts that by bisection, calling wgsToGcj on each step.
 * Points outside the box pass through both ways unchanged.
 */
package app.image;

public abstract class CoordinateConverter {

    // 定义一些常量
    private static double PI = 3.14159265358979324;

    // 长半轴
    private static double SEMI_MAJOR_AXIS = 6378245.0;
    // 偏心率平方
    private static double ECCENTRICITY_SQ = 0.00669342162296594323;

    private static double X_PI = PI * 3000.0 / 180.0;


    /**
     * 经纬度计算偏移量，偏移量的经纬度加上原经纬度=火星坐标系的经纬度
     *
     * @param y 原始纬度
     * @param x 原始经度
     * @return 偏移量的经纬度，[latDelta, lonDelta]
     */
    public static double[] calcDelta(double y, double x) {
        // y is the latitude and x the longitude. Both are shifted so that (105, 35) becomes the
        // origin of the two series.
        double dLat, dLon, radLat, sqrtMagic, magic;
        double a = SEMI_MAJOR_AXIS;
        double ee = ECCENTRICITY_SQ;
        dLat = transformLat(x - 105.0, y - 35.0);
        dLon = transformLon(x - 105.0, y - 35.0);
        radLat = y / 180.0 * PI;
        magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        sqrtMagic = Math.sqrt(magic);
        // a(1-ee) divided by magic^1.5 (magic times its square root) is the meridian radius of
        // curvature. The formula offset*180/(R*PI) turns an arc length on it into degrees of
        // latitude.
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * PI);
        // a divided by sqrt(magic) is the prime vertical radius. Multiplying by cos(lat) gives the
        // radius of the parallel, which turns the longitude offset into degrees.
        dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * PI);
        return new double[]{dLat, dLon};
    }

    /**
     * 将GCJ-02经纬度坐标系转回WGS-84坐标系
     *
     * @param gcjLat GCJ-02纬度
     * @param gcjLon GCJ-02经度
     * @return 包含WGS-84纬度和经度的数据，[wgsLat, wgsLon]
     */
    public static double[] gcjToWgs(double gcjLat, double gcjLon) {
        // 初始化WGS-84的经纬度
        double wgsLat = gcjLat - 0.01, wgsLon = gcjLon - 0.01;

        // 初始化临时上下界
        double lowerLat = gcjLat - 0.01, lowerLon = gcjLon - 0.01;
        // The search box spans ±0.01 degree around the GCJ input, so the result always stays
        // inside it.
        double upperLat = gcjLat + 0.01, upperLon = gcjLon + 0.01;

        // 记录迭代次数
        double iterationCount = 0;

        // Each round bisects latitude and longitude independently. The midpoint goes through
        // wgsToGcj, and each bound is moved by the sign of its own error. A match within 1e-9
        // degree on both axes ends the loop, as does passing 10000 rounds, which returns the last
        // midpoint.
        while (true) {
            // 取纬度区间的中点
            wgsLat = (lowerLat + upperLat) / 2.0;

            // 取经度区间的中点
            wgsLon = (lowerLon + upperLon) / 2.0;

            // 计算出GCJ-02结果
            double[] retGCJ = CoordinateConverter.wgsToGcj(wgsLat, wgsLon);

            // 判断查找方向，在下一次迭代中改变上下界
            double dGCJLat = retGCJ[0] - gcjLat;
            double dGCJLon = retGCJ[1] - gcjLon;

            // 判断相差达到允许范围时跳出循环
            if (Math.abs(dGCJLat) < 1e-9 && Math.abs(dGCJLon) < 1e-9) {
                break;
            }

            // 改变查找方向
            if (dGCJLat > 0) {
                upperLat = wgsLat;
            } else {
                lowerLat = wgsLat;
            }

            if (dGCJLon > 0) {
                upperLon = wgsLon;
            } else {
                lowerLon = wgsLon;
            }

            // 判断循环条件
            iterationCount += 1;

            if (iterationCount > 10000) {
                break;
            }
        }

        return new double[]{wgsLat, wgsLon};
    }

    /**
     * 判断经纬度是否在中国境内。
     *
     * @param lat 纬度
     * @param lon 经度
     * @return 如果在国内，返回false，其他情况返回true
     */
    public static boolean outOfChina(double lat, double lon) {
        // A plain rectangle test, not a border. For example, (39.9, 116.4) lies inside and returns
        // false, and any latitude below 0.8293 returns true.
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /**
     * 经纬度转换，纬度
     *
     * @param x 经度
     * @param y 纬度
     * @return 纬度的偏移量（未换算为度）
     */
    public static double transformLat(double x, double y) {
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        dLat += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        dLat += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
        dLat += (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
        return dLat;
    }

    /**
     * 经纬度转换，经度
     *
     * @param x 经度
     * @param y 纬度
     * @return 经度的偏移量（未换算为度）
     */
    public static double transformLon(double x, double y) {
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        dLon += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        dLon += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
        dLon += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
        return dLon;
    }


    /**
     * WGS84转GCJ02(火星坐标系)
     *
     * @param lat 纬度
     * @param lon 经度
     * @return GCJ-02经纬度，[纬度, 经度]
     */
    public static double[] wgsToGcj(double lat, double lon) {
        double[] delta = new double[2];
        // For points outside the box, the array is filled with the input itself, so the method
        // returns the WGS point unchanged instead of an offset.
        if (outOfChina(lat, lon)) {
            delta[0] = lat;
            delta[1] = lon;
            return delta;
        }
        delta = calcDelta(lat, lon);
        return new double[]{lat + delta[0], lon + delta[1]};
    }
}
