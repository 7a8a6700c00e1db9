package cn.alvato.carbox.data;

/**
 * A banner of the 4S shop; the car page only declares a list of them.
 */
public class BannerInfo {
}
