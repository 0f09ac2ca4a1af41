package unnamed;

public final class ServerInfo {

    private String serverIp;
    private int port;
    private String rootPath;

    /**
     * Port is 80 unless the setting optimizer.crash.port names another; rootPath takes no leading
     * "/" since the URL builder adds one.
     */
    public ServerInfo(String serverIp, String rootPath) {
        this.serverIp = serverIp;
        this.port = Integer.getInteger("optimizer.crash.port", 80);
        this.rootPath = rootPath;
    }

    public final String getServerIp() {
        return serverIp;
    }

    public final int getPort() {
        return port;
    }

    public final String getRootPath() {
        return rootPath;
    }

}
