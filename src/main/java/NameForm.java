/*
 * Collects a name of up to six characters and, when OK is pressed, checks it. It then opens a
 * RankingCanvas with the stored score and the name packed into a six-element int array. Empty or
 * rejected input shows an info alert instead and returns without opening the ranking.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Asks for a player name and passes it, with the score, to a RankingCanvas.
 */
public class NameForm extends Form implements CommandListener{
	private TextField nameField=null;
	private Command okCommand=null;
	private int score=0;
	
    public NameForm(int score){
        super("");
        this.score=score;
        this.append("输入名字（只输入英文）:");
        // A maximum size of 6 caps the name at six characters, matching the six-slot buffers
        // filled below.
        nameField=new TextField("","",6,TextField.ANY);
        this.append(nameField);
        okCommand=new Command("确定",Command.OK,1);
        this.setCommandListener(this);
        this.addCommand(okCommand);
    }
    
	public void commandAction(Command command, Displayable displayable) {
		if(command==okCommand){
			String str=nameField.getString();
			if(str==null||str.length()<=0){
				Display.getDisplay(Flag.getInstance()).setCurrent(new Alert("","输入名字",null,AlertType.INFO));
				return;
			}
			char name[]=new char[6];
			int length=nameField.getChars(name);
			// Unused slots stay as spaces, so "Bob" becomes B, o, b followed by three spaces.
			int paddedName[]={' ',' ',' ',' ',' ',' '};
			for(int i=0;i<length;i++){
				paddedName[i]=name[i];
			}
			boolean invalid=false;
			// Accepts only characters from 'A' to 'z'; that range also holds the six ASCII symbols
			// between 'Z' and 'a'.
			for(int i=0;i<length;i++){
				if(name[i]<'A'||name[i]>'z'){
					invalid=true;
				}
			}
			if(invalid){
				Display.getDisplay(Flag.getInstance()).setCurrent(new Alert("","输入名字(只接受英文输入)",null,AlertType.INFO));
				return;
			}
			Display.getDisplay(Flag.getInstance()).setCurrent(new RankingCanvas(this.score,paddedName));
		}
		
	}

}
