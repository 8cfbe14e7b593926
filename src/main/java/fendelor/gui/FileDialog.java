/*
 * Browses a file system through an icon list of roots, directories and extension-filtered files,
 * and hands a chosen file's URL to the subclass through onFileChosen, while the back command goes
 * to onBack. show builds the list and its commands from the flags bitmask and queues a ReloadTask
 * for this dialog. Moving into a directory or its parent changes path and rebuilds the list in the
 * same way. Copy and cut keep a file entry in clipboardEntry, and paste passes the target path to
 * OverwriteConfirm. Delete, create and rename hand this dialog to confirmation or input dialogs.
 */
package fendelor.gui;

import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;

import unnamed.BackgroundTask;
import unnamed.Command;
import unnamed.CommandListener;
import unnamed.ConnectorFactory;
import unnamed.DeleteConfirm;
import unnamed.DialogButton;
import unnamed.Dialogs;
import unnamed.ErrorLog;
import unnamed.FileEntry;
import unnamed.GuiMaster;
import unnamed.IconList;
import unnamed.Image;
import unnamed.ImageLoader;
import unnamed.Localizer;
import unnamed.NewFolderDialog;
import unnamed.OverwriteConfirm;
import unnamed.PathUtil;
import unnamed.PathValidator;
import unnamed.ProfileException;
import unnamed.ReloadTask;
import unnamed.RenameDialog;
import unnamed.RootLister;
import unnamed.TaskQueue;

public abstract class FileDialog implements CommandListener
{
	// commands send
	private static final Command backCommand = GuiMaster.backCommand;
	private static final Command selectCommand = new Command("Auswahl", 4, 2);
	private static final Command deleteCommand = new Command("Löschen", 8, 10);
	private static final Command createCommand = new Command("Erzeuge", 8, 11);
	private static final Command renameCommand = new Command("Umbenennen", 8, 12);

	private static final Command copyCommand = new Command("Kopieren", 8, 13);
	private static final Command cutCommand = new Command("Ausschneiden", 8, 14);
	private static final Command pasteCommand = new Command("Einfügen", 8, 15);

	// window title
	private String title = null;

	// file list
	public IconList list = null;

	// starting path
	public String path = null;

	private boolean enabled = true;

	private BackgroundTask loader = null;
	/**
	 * When true, loadDirectory stops after the entry it has just added.
	 */
	private boolean stopRequested = false;
	
	// flags
	private int flags = 0;
	
	// extensions to filter for
	private String[] extensions = null;
	
	/**
	 * Set to the chosen file's URL just before onFileChosen is called.
	 */
	private String selectedFile = null;
	
	/**
	 * File held by copy or cut; while it is non-null, a rebuilt list carries the paste command if
	 * flag 4 is set.
	 */
	public FileEntry clipboardEntry = null;
	
	/**
	 * True when the clipboard entry came from cut, false when it came from copy.
	 */
	public boolean cutPending = false;
	
	/**
	 * With null extensions every name matches, and an empty array matches nothing. The name is
	 * lowercased but the extensions are not, so an extension containing capitals never matches;
	 * "ROUTE.GPX" matches ".gpx" but not ".GPX".
	 */
	private boolean matchesFilter(String name) {
		boolean match = false;
		if(extensions!=null) {
			for(int i=0; i < extensions.length; i++) {
				if(name.toLowerCase().endsWith(extensions[i])) {
					match = true;
					break;
				}
			}
		} else {
			match = true;
		}
		return match;
	}

	public FileDialog(String title, String path, int flags, String[] extensions, 
					  Localizer nameMapper) {
		this.title = title;
		this.path = path.endsWith("/") ? path : path + "/";
		this.flags = flags;
		this.extensions = extensions;
		this.nameMapper = nameMapper;
	}


	/**
	 * Each call with true builds a new IconList, so its commands follow the current flags and
	 * clipboard. Bit 2 adds delete, 0x10 rename, 8 create, and 4 copy, cut and paste; bit 1
	 * governs directory navigation elsewhere.
	 */
	private void setListVisible(boolean visible) {
		if(visible) {
			if(title == null) title = "Explorer";
			list = new IconList(title, 3); 
	
	       	// add commands
			list.addCommand(backCommand);
			if((flags & 2)!=0) {
				list.addCommand(deleteCommand);
			}
			if((flags & 0x10)!=0) {
				list.addCommand(renameCommand);
			}
			if((flags & 8)!=0) {
				list.addCommand(createCommand);
			}		
			if((flags & 4)!=0) {
				list.addCommand(copyCommand);
				list.addCommand(cutCommand);
				if(clipboardEntry != null) {
					list.addCommand(pasteCommand);
				}
			}
			list.setDefaultCommand(selectCommand);
			list.setCommandListener(this);
			// Entries are filled in later by the queued task, not during this call.
			TaskQueue.submit(new ReloadTask(this));
		}
		else {
			if(list != null) {
				GuiMaster.getDisplay().removeDialog(list);
			}
		}
	}
	
	public void show() {
		setListVisible(true);
	}
	

	
	@Override
	public void onCommand(Command command, DialogButton button) {
		int idx = list.getSelectedIndex();
		
		// backCommand is the shared back command, so the back key calls onBack. No later branch
		// matches it.
		if(command == backCommand) {
			onBack();
		} 
		Object obj = list.getPayload(idx);
		// Rows without a FileEntry payload are ignored, except by create and paste, which need no row.
		if(!(obj instanceof FileEntry) && command != createCommand && command != pasteCommand) return;
		FileEntry entry = obj instanceof FileEntry ? (FileEntry)obj : null;
		if(command == selectCommand) {
			handleItem(entry);
		}  else if(command == deleteCommand) {
			// Only directories (kind 2) and files (kind 3) can be deleted; the ".." row is
			// ignored. The prompt shows the localized name when nameMapper is set.
			String file = nameMapper != null ? nameMapper.localize(entry.name) : entry.name;;
			if(entry.kind == 2 || entry.kind == 3) {
					Dialogs.showQuestion("Frage", 
						PathUtil.format("Willst du \"@\" wirklich löschen?", new String[] { 
														file } ),
														new DeleteConfirm(this,entry));
					
			}
		} 	else if(command == createCommand) {
			NewFolderDialog d = new NewFolderDialog(this,"Erzeuge Directory","Name","");	
			d.show();

		}	
		else if(command == copyCommand || command == cutCommand) {
			// Directories are refused with a warning. A file is stored and the list is rebuilt so
			// that the paste command appears; this also queues a reload.
			boolean cut = command == cutCommand;
			
			if(entry.kind == 2) {
				ErrorLog.warn("0037 This operation is currently not supported for directories!");
				return;
			}
			if(entry.kind == 3) {
				clipboardEntry = entry;
				cutPending = cut;
				setListVisible(true);
			}
		}
		else if(command == pasteCommand) {
			// The paste target is the current directory plus the source's name. The question is
			// asked only when it exists.
			String file = path + clipboardEntry.name;
			if(!PathValidator.isValid(file)) {
				new OverwriteConfirm(this, file).onCommand(Dialogs.yesCommand, null);
				return;
			}
			Dialogs.showQuestion("Frage",
						PathUtil.format("Datei \"@\" existiert bereits!\n\nÜberschreiben?", new String[] { 
														file } ),
														new OverwriteConfirm(this, file));
			
		} else if(command == renameCommand) {
			// The dialog is prefilled with the localized name but also receives the entry itself.
			String file = nameMapper != null ? nameMapper.localize(entry.name) : entry.name;;
			RenameDialog d = new RenameDialog(this, "Umbenennen","Neuer Name", file, entry);
			d.show();
		}

	} 
	
	abstract public void onBack();
	
	/**
	 * Failures are logged rather than rethrown, and unknown kinds do nothing. Kinds 1 and 2 act
	 * only when flag 1 is set.
	 */
	private void handleItem(FileEntry entry) {
		  try {
				// 1: parent directory, 2: directory, 3: file
				switch ( entry.kind )
				{
				case 1:
					if((flags & 1)!=0) {
						String url = entry.path;
						
						int cut = url.lastIndexOf('/', url.length() - 2);
						if (cut != -1) {
							url = url.substring(0, cut + 1);
							path = url;
							setListVisible(true);
						}
						else
							ErrorLog.log("Parent: load null!");							
					}
					break;

				case 2:
					if((flags & 1)!=0) {
						path = entry.path;
						setListVisible(true);
			   		}	
					break;

				case 3:
					selectedFile = entry.path;
					
					onFileChosen(selectedFile);
					break;
				}
			} catch (Exception e) {
				ErrorLog.logError("onItemSelected", e);
			}
	}

	abstract public void onFileChosen(String file);
	
	private Image iconFor(String fileName) {
		// The comparison is case-sensitive, so ".TRK" gets the generic file icon.
		return fileName.endsWith(".trk") ? ImageLoader.get("track.png") : ImageLoader.get("file.png");
	}
	
	/**
	 * Optional. It is passed to the list for file rows and supplies the names shown in delete and
	 * rename prompts.
	 */
	public Localizer nameMapper; 
	
	/**
	 * Loads the current directory into the list.
	 */
	
	public void loadDirectory() throws ProfileException 
	{
		FileConnection fc = null;
		
		String dir = path;
	
		try	{
			if (dir == null || dir.equals("file:///") || dir.length() == 0) {
				listRoots();
				return;		
			}
			
			fc = (FileConnection) ConnectorFactory.open(dir, 1);
			
			if (!fc.isDirectory()) {
				throw new ProfileException("0040 \"@\" is not a directory!", dir);
			}
		
			if (!fc.exists()) {
				throw new ProfileException("0041 \"@\" does not exist!", dir);
			}
	
			// The ".." row carries the current directory, which handleItem trims to its parent.
			if((flags & 1)!=0) {
				list.appendEntry(
					"..",
					ImageLoader.get("up.png"),
					new FileEntry(this, 1, dir, null), false, null);
			}
	
			Object[] containers = PathValidator.list(fc,  "*",
				true, PathValidator.SORT_ORDER);
			
			for (int i = 0; i < containers.length; ++i) {
				String name = containers[i].toString();
				// Each child is opened to tell directories from files. Every branch closes it
				// before the next child is handled.
				FileConnection tmp = (FileConnection)
					ConnectorFactory.open(dir + name, 1);
				
				if(tmp.isDirectory()) {
					if((flags & 1) != 0) {
						list.appendEntry(
							tmp.getName(),
							ImageLoader.get("directory.png"),
							new FileEntry(this, 2,
												  tmp.getURL(), name), true, null);				
					}
					else {
						tmp.close();
						continue;
					}
				} else if(matchesFilter(name)) {
					list.appendEntry(
						tmp.getName(), iconFor(tmp.getName()),
						new FileEntry(this, 3,
											tmp.getURL(), name), true, nameMapper);
				} else {
					tmp.close();
					continue;
				}
				tmp.close();
				if(stopRequested) break;
			}
		} catch (Exception ex) {
			ErrorLog.logError("loadDirSync() ", ex);
			ex.printStackTrace(); 
			throw new ProfileException("0042 Opening directory \"@\" failed!" + ex.toString(), dir);
		} finally {
			// Runs even after a failure. The first row, which is ".." when flag 1 is set, is
			// selected only when there are at least two rows.
			if(list.size() > 1) {
				list.setSelected(0,true);
			}
			if(fc!=null) fc.close();
		}	
	}
	
	/**
	 * List file system roots.
	 */
	private void listRoots() {
		Enumeration roots = RootLister.listRoots();
		while (roots.hasMoreElements()) {
			String name = roots.nextElement().toString();
			list.appendEntry(name,
					ImageLoader.get("drive.png"),
					new FileEntry(this, 2, "file:///" + name, null), false, null);
		}
	}

}
