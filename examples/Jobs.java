/*
 * Runs the gateway's service jobs by hand, through the beans the program's own Spring XML creates,
 * against the stand-ins that stubs/start.sh started. See README.md ("Service jobs").
 */
import com.google.common.util.concurrent.RateLimiter;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.service.ChunkableUploadService;
import com.pg.service.CleanAndMovePGInfoService;
import com.pg.service.CloudSupportService;
import com.pg.service.DeleteExternalStorageDataService;
import com.pg.service.LocalFileSystemService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.zallavia.pcbd.domain.Cloud;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Command-line runner for service jobs. The first argument picks the job and the remaining
 * arguments feed it. Where a job returns a value, the value is printed to standard out.
 */
public final class Jobs {

	/**
	 * Private, so the class is used only through main.
	 */
	private Jobs() {
	}

	/**
	 * Arguments per job: push needs nothing beyond its name, upload takes a name and a file path,
	 * trash and purge take a user name, smb takes a name and a file path, move takes a gateway
	 * name, and sync takes a user name, a file path and a device UUID. An unknown job name does
	 * nothing. Running with no arguments at all throws ArrayIndexOutOfBoundsException at args[0].
	 */
	public static void main(String[] args) throws Exception {
		// try-with-resources closes the Spring context, and its beans with it, when the job ends
		// or throws.
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml")) {
			UtilService utilService = context.getBean(UtilService.class);
			MongoTemplate mongoTemplate = context.getBean(MongoTemplate.class);
			// Every job works on the one cloud that getCloud returns for 1, fetched before the job
			// name is read.
			Cloud cloud = utilService.getCloud(1);
			String job = args[0];
			if ("push".equals(job)) {
				for (FileInfo fileInfo : mongoTemplate.findAll(FileInfo.class)) {
					// Staged files are pushed one after another, and each call gets a fresh Guava
					// limiter of 1024 permits a second. What one permit counts is decided inside
					// UploadService.
					System.out.println(fileInfo.getFilePath() + " pushed: " + context.getBean(UploadService.class)
							.uploadAllFilesToCloud(cloud.getCloudName(), fileInfo, cloud, RateLimiter.create(1024)));
				}
			} else if ("upload".equals(job)) {
				// args[1] fills both the second and the fifth argument.
				System.out.println("uploaded: " + context.getBean(CloudSupportService.class)
						.uploadToCloud(cloud, args[1], new File(args[2]), args[1], false, null, null, null)
						.isUploadStatus());
			} else if ("trash".equals(job)) {
				// Only the user's backup records with at least one chunk are passed, because
				// "chunkFiles.0" exists only when the list has a first element.
				context.getBean(DeleteExternalStorageDataService.class).deleteODTableEntriesAndMarkchunksToDelete(1,
						cloud.getCloudName(), args[1], mongoTemplate.find(
								Query.query(Criteria.where("userName").is(args[1]).and("chunkFiles.0").exists(true)),
								BackupFile.class));
			} else if ("purge".equals(job)) {
				context.getBean(DeleteExternalStorageDataService.class).deleteExternalStorageData(args[1], cloud);
			} else if ("azure".equals(job)) {
				// The chunks listed in the trash table go straight to deletion.
				context.getBean(DeleteExternalStorageDataService.class).deleteExternalChunkData(1,
						utilService.getAllDeletedChunksFromTrashTable(1));
			} else if ("smb".equals(job)) {
				context.getBean(LocalFileSystemService.class).writeFilesToLocalFS(cloud.getCloudName(),
						new File(args[2]), args[1]);
			} else if ("move".equals(job)) {
				// args[1] is the gateway name the records are sent under.
				context.getBean(CleanAndMovePGInfoService.class).getInfoFromLocalPGAndSaveToMainDB(cloud.getCloudName(),
						args[1]);
			} else if ("sync".equals(job)) {
				// Only the user name and a fixed OS type are set on the element; its other fields
				// stay null.
				BluKryptElement element = new BluKryptElement();
				element.setUserName(args[1]);
				element.setOsType("Linux");
				ChunkFileElement chunkFileElement = new ChunkFileElement();
				chunkFileElement.setFileName(new File(args[2]).getName());
				chunkFileElement.setFileCompletePath(args[2]);
				chunkFileElement.setDeviceUUID(args[3]);
				// Starts with an empty, mutable chunk list.
				chunkFileElement.setFileChunks(new ArrayList<String>());
				// The stream is opened on the same path that was given as the file's complete
				// path.
				System.out.println("chunks: " + context.getBean(ChunkableUploadService.class)
						.uploadChunkableFileForSyncPortal(cloud.getCloudName(), element,
								new FileInputStream(args[2]), chunkFileElement, true, null));
			}
		}
	}
}
