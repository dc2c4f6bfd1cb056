package com.cydara.model.bean;

/**
 * 分发推荐应用。素材解析自 v1/distribution/fetch.php，以 fastjson 存取于 "<tag>_DistributionApp"；
 * 展示次数 num 分布在 cycle 天内，currentNum、nextTime、cycleStartTime 记录当前周期的进度。
 */
public class RecomApp {

    private String key;// 素材 key
    private String url;// 下载地址
    private String name;
    private String packageName;
    private String startParams;// 启动参数
    private long cycle;// 周期(天)
    private int num;// 周期内展示次数
    private String imgUrl;
    private int imgWidth;
    private int imgHeight;
    private String iconUrl;
    private int currentNum;// 当前周期已展示次数
    private long nextTime;// 下次展示时间(毫秒)
    private long cycleStartTime;// 当前周期开始时间(毫秒)

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getStartParams() {
        return startParams;
    }

    public void setStartParams(String startParams) {
        this.startParams = startParams;
    }

    public long getCycle() {
        return cycle;
    }

    public void setCycle(long cycle) {
        this.cycle = cycle;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getCurrentNum() {
        return currentNum;
    }

    public void setCurrentNum(int currentNum) {
        this.currentNum = currentNum;
    }

    public long getNextTime() {
        return nextTime;
    }

    public void setNextTime(long nextTime) {
        this.nextTime = nextTime;
    }

    public long getCycleStartTime() {
        return cycleStartTime;
    }

    public void setCycleStartTime(long cycleStartTime) {
        this.cycleStartTime = cycleStartTime;
    }

    /**
     * 同一素材 key 视为同一应用，刷新列表时据此保留展示进度
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RecomApp)) {
            return false;
        }
        RecomApp other = (RecomApp) o;
        return key == null ? other.key == null : key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }
}
