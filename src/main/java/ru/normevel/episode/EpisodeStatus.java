/*
 * Fixed set of episode statuses, each with a code, a display description and a flag that says
 * whether the episode is visible in Zona; the two deleted statuses are the only ones hidden.
 */
package ru.normevel.episode;

public class EpisodeStatus
{
  public static final EpisodeStatus AUTO_NORMAL             = new EpisodeStatus(""     ,"Авто");
  public static final EpisodeStatus HAND_NORMAL             = new EpisodeStatus("hn"   ,"Отредактировано");
  public static final EpisodeStatus DELETED                 = new EpisodeStatus("d"    ,"Удалено",false);
  public static final EpisodeStatus DELETED_FOR_TITLE_UPDATE= new EpisodeStatus("dftu" ,"Удалено до авто-обнов. наим-я",false);

  /**
   * getByCode scans this array in order.
   */
  public static final EpisodeStatus[] STATUS_ARRAY = new EpisodeStatus[]{AUTO_NORMAL, HAND_NORMAL, DELETED, DELETED_FOR_TITLE_UPDATE};

  private final String code;
  private final String description;
  private final boolean visibleInZona;

  private EpisodeStatus(String code, String description)
  {
    this(code, description,true);
  }

  private EpisodeStatus(String code, String description, boolean visibleInZona)
  {
    this.code = code;
    this.description = description;
    this.visibleInZona = visibleInZona;
  }

  public String getCode() {
    return code;
  }

  public String getDescription() {
    return description;
  }

  public boolean isVisibleInZona()
  {
    return visibleInZona;
  }

  /**
   * A code that matches no status, including null, falls back to AUTO_NORMAL instead of failing.
   */
  public static EpisodeStatus getByCode(String code)
  {
    for (EpisodeStatus episodeStatus : STATUS_ARRAY)
    {
      if (episodeStatus.getCode().equals(code))
      {
        return episodeStatus;
      }
    }
    return AUTO_NORMAL;
  }

}
