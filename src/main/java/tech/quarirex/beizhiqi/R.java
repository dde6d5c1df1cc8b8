package tech.quarirex.beizhiqi;

/**
 * 资源 ID。
 */
public final class R {

    private R() {
        // 禁止实例化
    }

    /** {@code res/mipmap-*}。 */
    public static final class mipmap {

        /** {@code @mipmap/ic_launcher}。 */
        public static int ic_launcher = 0x7f010000;

        /** {@code @mipmap/ic_launcher_round}。 */
        public static int ic_launcher_round = 0x7f010001;

        private mipmap() {
            // 资源表枚举
        }
    }

    /** {@code res/xml/*.xml}。 */
    public static final class xml {

        /** {@code @xml/network_security_config}。 */
        public static int network_security_config = 0x7f020000;

        private xml() {
            // 资源表枚举
        }
    }
}
