package kd.fi.cas.consts;

/**
 * 数据库路由
 */
public class DBRouteConst {

    /**出纳库路由*/
    public static final String cas = "cas";
}
