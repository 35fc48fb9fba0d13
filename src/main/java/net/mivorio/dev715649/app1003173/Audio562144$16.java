package net.mivorio.dev715649.app1003173;

/**
 * Result callback bound to one activity and one item.
 */
final class Audio562144$16
  implements ShoutcastInfoTask.Listener
{
  final Audio562146 audio;
  final AudioItem item;

  Audio562144$16(Audio562146 paramActivity, AudioItem paramAudioItem)
  {
    this.audio = paramActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo)
  {
    this.audio.loadTrackInfo(this.item, paramShoutcastInfo);
  }

  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the message. Other error codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.lastBadHtml = paramString;
  }
}
