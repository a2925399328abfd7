/*
 * Loads "/ui/message.txt" once, splitting it on "#" into message lines and titles. It then shows
 * entries by index through GameHud.
 */
package unnamed;

public final class MessageTextLoader {
	
	private static boolean loaded = false;
	
	static String[] messageLines;
	
	private static String[] messageTitles;
	
	public MessageTextLoader() 
	{
		loadMessages();
	}
	
	
	public static void showTitle(int index) 
	{
		if(messageTitles == null)
		{
			return;
		}
		GameHud.showTextDialog(messageTitles[index]);
	}

	
	public static void showLine(int index) 
	{
		// Unlike showTitle, there is no check for an unloaded table.
		GameHud.showMessage(messageLines[index], false);
	}

	private static void loadMessages()
	{
		if(loaded)
		{
			return;
		}
		String msgData = ResourceReader.instance.readText("/ui/message.txt");
		// Empty or missing text leaves loaded false, so the next construction tries again.
		if("".equals(msgData) || msgData == null)
		{
			return;
		}
		String[] messageParts = ResourceReader.split(msgData, "#");
		String[] rawLines = ResourceReader.split(messageParts[0].trim(), "\r\n");
		// 跳过第一部分的首行
		messageLines = new String[rawLines.length - 1];
		for(int index = 0; index < messageLines.length; index++)
		{
			messageLines[index] = rawLines[index + 1].trim();
		}
		messageTitles = ResourceReader.split(messageParts[1].trim(), "\r\n");
		for(int index = 0; index < messageTitles.length; index++)
		{
			messageTitles[index] = messageTitles[index].trim();
		}
		loaded = true;
	}

}
